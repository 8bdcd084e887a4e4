package com.dravelin.ivs.alg;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ImageTranslatorTest
{
	/** A 4x2 NV21 frame with lumas 1..8 row by row and grey chroma. */
	private static final byte[] GREY = { 1, 2, 3, 4, 5, 6, 7, 8, (byte)128, (byte)128, (byte)128, (byte)128 };

	private static int[] red(byte[] nv21, int rotation, boolean flip)
	{
		byte[] rgb = new byte[4 * 2 * 3];
		ImageTranslator.yuv2rgb(nv21, rgb, 4, 2, rotation, flip);
		int[] red = new int[8];
		for (int i = 0; i < red.length; i++)
			red[i] = rgb[i * 3] & 0xFF;
		return red;
	}

	@Test
	public void turnsClockwiseAndMirrors()
	{
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, 7, 8 }, red(GREY, 0, false));
		// Two wide and four tall for the quarter turns.
		assertArrayEquals(new int[] { 5, 1, 6, 2, 7, 3, 8, 4 }, red(GREY, 90, false));
		assertArrayEquals(new int[] { 8, 7, 6, 5, 4, 3, 2, 1 }, red(GREY, 180, false));
		assertArrayEquals(new int[] { 4, 8, 3, 7, 2, 6, 1, 5 }, red(GREY, 270, false));
		assertArrayEquals(new int[] { 4, 3, 2, 1, 8, 7, 6, 5 }, red(GREY, 0, true));
		assertArrayEquals(new int[] { 1, 5, 2, 6, 3, 7, 4, 8 }, red(GREY, 90, true));
	}

	@Test
	public void convertsChromaOfEachBlockWithClamping()
	{
		// The left block is grey; the right one has V 228 and U 128.
		byte[] frame = { 100, 100, (byte)200, (byte)200, 100, 100, (byte)200, (byte)200, (byte)128, (byte)128, (byte)228, (byte)128 };
		byte[] rgb = new byte[4 * 2 * 3];
		ImageTranslator.yuv2rgb(frame, rgb, 4, 2, 0, false);
		// Left block grey, right block: R 200 + 140 clamped to 255, G 200 - 71 = 129, B 200.
		assertArrayEquals(new byte[] { 100, 100, 100, (byte)255, (byte)129, (byte)200 },
				new byte[] { rgb[0], rgb[1], rgb[2], rgb[3 * 3], rgb[3 * 3 + 1], rgb[3 * 3 + 2] });
	}
}
