/*
 * Result handed to LivenessListener.update: face type and count, face box, score, encrypted result
 * data, a JPEG crop and any JPEG action images.
 */
package com.dravelin.ivs.alg;

import java.util.List;

/**
 * 人脸质量及检测结果
 */
public class FaceQuality
{
	public FaceType faceType;
	public int faceNum;
	public float x;
	public float y;
	public float width;
	public float height;
	public float score;
	public byte[] faceData;
	public byte[] cropData;
	public List<byte[]> actionImages;
}
