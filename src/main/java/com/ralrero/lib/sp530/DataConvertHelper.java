/*
 * Converts between an int length and a two-byte field in either byte order, through a lazily
 * created singleton.
 */
package com.ralrero.lib.sp530;

public class DataConvertHelper
{
	private static final String m_className= "DataConvertHelper";
	
	private static DataConvertHelper m_inst= null;	
	/**
	 * Passing true drops the current instance so that a new one is built.
	 */
	public static DataConvertHelper getInstance(boolean bForceNew)
	{
		if(bForceNew)
		{
			m_inst= null;
		}
		return getInstance();
	}
	public static DataConvertHelper getInstance()
	{
		if(m_inst==null)
		{
			m_inst= new DataConvertHelper();
		}
		return m_inst;
	}
	private DataConvertHelper()
	{
		init();
	}
	private void init()
	{
	}
	
	public int convertDataLength2Integer_littleEndian(byte[] lengthByteArray)
	{
		boolean bBigEndian= false;
		return convertDataLength2Integer(lengthByteArray, bBigEndian);
	}
	public int convertDataLength2Integer(byte[] lengthByteArray)
	{
		boolean bBigEndian= true;
		return convertDataLength2Integer(lengthByteArray, bBigEndian);
	}
	/**
	 * Little-endian swaps which index holds the high byte: {0x01, 0x02} reads 258 big-endian and
	 * 513 little-endian. Anything but exactly two bytes, including null, gives -1.
	 */
	public int convertDataLength2Integer(byte[] lengthByteArray, boolean bBigEndian)
	{
		int iRet= -1;
		int idxByteZero= 0;
		int idxByteOne= 1;
		if(bBigEndian==false)
		{
			idxByteZero= 1;
			idxByteOne= 0;
		}
		if( (lengthByteArray!=null) &&
			(lengthByteArray.length==2) )
		{
			iRet= ((lengthByteArray[idxByteZero] & 0xFF)<<(1*8));
			iRet= iRet | ((lengthByteArray[idxByteOne] & 0xFF));
		}
		return iRet;
	}

	
	public byte[] converDataLength2byteArray_littleEndian(int length)
	{
		boolean bBigEndian= false;
		return converDataLength2byteArray(length, bBigEndian);
	}
	public byte[] converDataLength2byteArray(int length)
	{
		boolean bBigEndian= true;
		return converDataLength2byteArray(length, bBigEndian);
	}
	
	/**
	 * Only the low 16 bits survive: 258 becomes {0x01, 0x02} big-endian or {0x02, 0x01}
	 * little-endian, and 65537 encodes like 1.
	 */
	public byte[] converDataLength2byteArray(int length, boolean bBigEndian)
	{
		byte[] lengthByteArray= new byte[2];
		int idxByteZero= 0;
		int idxByteOne= 1;
		if(bBigEndian==false)
		{
			idxByteZero= 1;
			idxByteOne= 0;
		}
		lengthByteArray[idxByteZero]= (byte)((length>>8) & 0xFF);
		lengthByteArray[idxByteOne]= (byte)(length & 0xFF);
		return lengthByteArray;
	}	
}
