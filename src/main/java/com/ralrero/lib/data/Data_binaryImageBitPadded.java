/*
 * Plain holder for an image's width, height and byte data, which stay -1, -1 and null until a
 * caller assigns the public fields.
 */
package com.ralrero.lib.data;

public class Data_binaryImageBitPadded
{
	public int m_width, m_height;
	public byte[] m_data;

	public Data_binaryImageBitPadded()
	{
		init();
	}

	private void init()
	{
		m_width = -1;
		m_height = -1;
		m_data = null;
	}
}
