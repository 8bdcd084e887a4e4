/*
 * JNA struct of the face box as four floats, nested by value in THIDFaceInspector.
 */
package com.dravelin.live.vl.sdk;

import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

@FieldOrder({ "x", "y", "width", "height" })
public class THIDFaceRect extends Structure
{
	public float x;
	public float y;
	public float width;
	public float height;
}
