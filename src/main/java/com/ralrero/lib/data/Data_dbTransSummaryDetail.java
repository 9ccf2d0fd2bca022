/*
 * Plain holder for an id, an import date stored as a long, and a data buffer; they stay -1, -1 and
 * null until a caller assigns the public fields.
 */
package com.ralrero.lib.data;

public class Data_dbTransSummaryDetail
{	
	public int m_id;
	public long m_importDate;
	public byte[] m_dataBuf;
	
	public Data_dbTransSummaryDetail()
	{
		init();
	}
	
	private void init()
	{
		m_id = -1;
		m_importDate = -1;
		m_dataBuf = null;
	}
}
