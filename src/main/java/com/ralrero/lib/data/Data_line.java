/*
 * Mutable line segment from a start point to a stop point. The copy constructor makes an
 * independent copy, and scale multiplies all four coordinates in place, scaling about the origin.
 */
package com.ralrero.lib.data;

public class Data_line
{
	public float startX, startY, stopX, stopY;

	public Data_line()
	{
		startX = 0;
		startY = 0;
		stopX = 0;
		stopY = 0;
	}
	
	public Data_line(float x1, float y1, float x2, float y2)
	{
		startX = x1;
		startY = y1;
		stopX = x2;
		stopY = y2;
	}

	/**
	 * Builds a zero-length segment at a single point.
	 */
	public Data_line(float x, float y)
	{
		this(x, y, x, y);
	}

	public Data_line(Data_line data)
	{
		this(data.startX, data.startY, data.stopX, data.stopY);
	}

	public void scale(float factor)
	{
		startX *= factor;
		startY *= factor;
		stopX *= factor;
		stopY *= factor;
	}
}
