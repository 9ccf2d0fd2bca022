/*
 * Holds a byte buffer sized at construction and a read count starting at zero, both as public
 * fields.
 */
package com.ralrero.lib.data;

public class Data_readBuffer
{
	private static final String m_className = "Data_readBuffer";

	public byte[] m_bufRead;
	public int m_countRead;

	public Data_readBuffer(int size_buf)
	{
		m_bufRead = new byte[size_buf];
		m_countRead = 0;
	}
}
