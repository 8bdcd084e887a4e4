/*
 * Checked error of liveness setup; the int form puts a native result code into its message.
 */
package com.dravelin.ivs.alg;

/**
 * 活体检测异常
 */
public class LiveException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LiveException(String message)
	{
		super(message);
	}

	public LiveException(int code)
	{
		super("live detector error code: " + code);
	}
}
