/*
 * Screen colours announced through LivenessListener.readyLight during light liveness.
 */
package com.dravelin.ivs.alg;

/**
 * 炫光颜色
 */
public enum LightColor
{
	LightNone,
	LightWhite,
	LightRed,
	LightGreen,
	LightBlue
}
