package com.dravelin.live.vl.sdk;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

/**
 * 检测结果; data points at the engine's width*height*3 RGB output of a final result
 */
@FieldOrder({ "faceInspector", "liveStatus", "liveScore", "data", "width", "height" })
public class THIDFaceLiveResult extends Structure
{
	public THIDFaceInspector faceInspector;
	public int liveStatus;
	public float liveScore;
	public Pointer data;
	public int width;
	public int height;
}
