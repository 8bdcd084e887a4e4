package com.dravelin.ivs.alg;

/**
 * 图像帧缓存
 */
public class FrameBuffer
{
	public byte[] data;
	public int width;
	public int height;
	public int fmt;
	public int rotation;
	public boolean flip;

	public void pushFrame(byte[] frame, int w, int h, int fmt, int rotation, boolean flip)
	{
		// The camera reuses its array, so the frame is copied.
		data = frame.clone();
		width = w;
		height = h;
		this.fmt = fmt;
		this.rotation = rotation;
		this.flip = flip;
	}
}
