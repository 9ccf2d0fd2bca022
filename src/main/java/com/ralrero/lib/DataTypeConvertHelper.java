/*
 * Converts between byte arrays and float or int arrays through java.nio buffer views, in
 * ByteBuffer's default big-endian order. A lazily created singleton serves the calls, and
 * getInstance(true) drops the cached instance first.
 */
package com.ralrero.lib;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class DataTypeConvertHelper
{
	private static final String		m_className						= "DataTypeConvertHelper";

	// singleton ===============
	private static DataTypeConvertHelper m_inst = null;

	public static DataTypeConvertHelper getInstance(boolean bForceNew)
	{
		if (bForceNew)
		{
			m_inst = null;
		}
		return getInstance();
	}

	public static DataTypeConvertHelper getInstance()
	{
		if (m_inst == null)
		{
			m_inst = new DataTypeConvertHelper();
		}
		return m_inst;
	}

	private DataTypeConvertHelper()
	{
		init();
	}
	// singleton ===============

	private void init()
	{
	}
	
	public float[] byteArray2FloatArray(byte[] bytes)
	{
		FloatBuffer fb = ByteBuffer.wrap(bytes).asFloatBuffer();
		// Capacity is bytes.length / 4 rounded down, so trailing bytes that don't fill a value are
		// ignored; for example, 10 bytes give 2 floats.
		float[] dst = new float[fb.capacity()];
		fb.get(dst);
		return dst;
	}
	
	public byte[] floatArray2ByteArray(float[] floats)
	{
		// Float.SIZE/8 is 4, so 3 floats need 12 bytes; values written through the view land in
		// the backing array that array() returns.
		ByteBuffer byteBuf = ByteBuffer.allocate(Float.SIZE/8 * floats.length);
		FloatBuffer floatBuf = byteBuf.asFloatBuffer();
		floatBuf.put(floats);
		byte[] byte_array = byteBuf.array();
		return byte_array;
	}
	
	public int[] byteArray2IntArray(byte[] bytes)
	{
		IntBuffer ib = ByteBuffer.wrap(bytes).asIntBuffer();
		// Same sizing as the float case: 4 bytes per int, and leftover bytes are dropped.
		int[] dst = new int[ib.capacity()];
		ib.get(dst);
		return dst;
	}
	
	public byte[] intArray2ByteArray(int[] ints)
	{
		ByteBuffer byteBuf = ByteBuffer.allocate(Integer.SIZE/8 * ints.length);
		IntBuffer intBuf = byteBuf.asIntBuffer();
		intBuf.put(ints);
		byte[] byte_array = byteBuf.array();
		return byte_array;
	}

}
