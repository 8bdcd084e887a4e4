/*
 * Outcomes of one requested action, passed to LivenessListener.endAction.
 */
package com.dravelin.ivs.alg;

/**
 * 动作状态
 */
public enum ActionStatus
{
	ActionWait,
	ActionPass,
	ActionMutex,
	ActionTimeout
}
