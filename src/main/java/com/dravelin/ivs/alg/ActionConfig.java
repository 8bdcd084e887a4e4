package com.dravelin.ivs.alg;

/**
 * 动作配置, times in milliseconds
 */
public class ActionConfig
{
	public Action action;
	public int actionTimeout;
	public int prepareInterval;
}
