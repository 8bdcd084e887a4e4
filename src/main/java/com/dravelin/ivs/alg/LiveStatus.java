/*
 * Overall liveness state sent with each LivenessListener.update; Wait marks intermediate frames.
 */
package com.dravelin.ivs.alg;

/**
 * 活体检测状态
 */
public enum LiveStatus
{
	Wait,
	Live,
	NotLive,
	FaceBad,
	SysError
}
