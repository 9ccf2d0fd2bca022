/*
 * Holds one parsed tag-length-value record: tag and length field sizes, tag, value length and
 * value bytes, unset as -1 or null.
 */
package com.ralrero.lib.data;

public class Data_tlv {

	private static final String m_className = "Data_tlv";

	public int m_sizeTagLength;
	public int m_wTag;
	public int m_sizeDataLength;
	public int m_lengthData;
	public byte[] m_dataBuf;
	
	public Data_tlv()
	{
		init();
	} 
	
	private void init()
	{
		m_sizeTagLength=-1;
		m_sizeDataLength=-1;
		
		m_wTag=-1;
		m_lengthData=-1;
		m_dataBuf=null;
	} 

} //class Data_tlv
