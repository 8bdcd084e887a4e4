/*
 * JNA struct of seven landmark points, nested by value in THIDFaceInspector; the FieldOrder names
 * must match the field names exactly or JNA rejects the structure.
 */
package com.dravelin.live.vl.sdk;

import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

@FieldOrder({ "left_eye", "right_eye", "nose_tip", "left_mouth", "right_mouth", "top_mouth", "bottom_mouth" })
public class THIDFacePoint extends Structure
{
	public THIDPoint left_eye;
	public THIDPoint right_eye;
	public THIDPoint nose_tip;
	public THIDPoint left_mouth;
	public THIDPoint right_mouth;
	public THIDPoint top_mouth;
	public THIDPoint bottom_mouth;
}
