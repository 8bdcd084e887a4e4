package com.dravelin.ivs.alg;

/**
 * 图像格式转换
 */
public class ImageTranslator
{
	/**
	 * NV21 转 RGB, turned clockwise by rotation, then mirrored left-right when flip is set
	 * @param nv21 Y plane, then V,U pairs for each 2x2 block
	 * @param rgb output, R,G,B bytes per pixel; height wide and width tall for 90 and 270
	 * @param width 图像宽度
	 * @param height 图像高度
	 * @param rotation 0, 90, 180 or 270
	 * @param flip 是否镜像
	 */
	public static void yuv2rgb(byte[] nv21, byte[] rgb, int width, int height, int rotation, boolean flip)
	{
		int outWidth = (rotation == 90 || rotation == 270) ? height : width;
		int frameSize = width * height;

		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				int luma = nv21[y * width + x] & 0xFF;
				int uv = frameSize + (y >> 1) * width + (x & ~1);
				int v = (nv21[uv] & 0xFF) - 128;
				int u = (nv21[uv + 1] & 0xFF) - 128;

				int outX;
				int outY;
				if (rotation == 90)
				{
					outX = height - 1 - y;
					outY = x;
				}
				else if (rotation == 180)
				{
					outX = width - 1 - x;
					outY = height - 1 - y;
				}
				else if (rotation == 270)
				{
					outX = y;
					outY = width - 1 - x;
				}
				else
				{
					outX = x;
					outY = y;
				}

				if (flip)
					outX = outWidth - 1 - outX;

				// BT.601, full range as camera frames give
				int out = (outY * outWidth + outX) * 3;
				rgb[out] = clamp(luma + 1.402f * v);
				rgb[out + 1] = clamp(luma - 0.344136f * u - 0.714136f * v);
				rgb[out + 2] = clamp(luma + 1.772f * u);
			}
		}
	}

	private static byte clamp(float value)
	{
		int c = Math.round(value);
		if (c < 0)
			c = 0;
		else if (c > 255)
			c = 255;
		return (byte)c;
	}
}
