/*
 * JNA struct of one float x,y landmark; JNA uses the public no-argument constructor to build
 * nested instances.
 */
package com.dravelin.live.vl.sdk;

import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

@FieldOrder({ "x", "y" })
public class THIDPoint extends Structure
{
	public float x;
	public float y;

	public THIDPoint()
	{
	}

	public THIDPoint(float x, float y)
	{
		this.x = x;
		this.y = y;
	}
}
