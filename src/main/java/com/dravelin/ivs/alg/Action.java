package com.dravelin.ivs.alg;

/**
 * 活体动作, ordinals are the engine's action codes
 */
public enum Action
{
	Idle,
	Still,
	Nod,
	Shake,
	Blink,
	OpenMouth
}
