/*
 * JNA mirror of the engine's face record; FieldOrder fixes the native layout, so members follow
 * that order.
 */
package com.dravelin.live.vl.sdk;

import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

@FieldOrder({ "faceType", "faceNum", "faceRect", "facePoint" })
public class THIDFaceInspector extends Structure
{
	public int faceType;
	public int faceNum;
	public THIDFaceRect faceRect;
	public THIDFacePoint facePoint;
}
