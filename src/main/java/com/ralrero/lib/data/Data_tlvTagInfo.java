/*
 * Holds one tag's number, min and max values, type code and text label; -1 and an empty label mean
 * unset.
 */
package com.ralrero.lib.data;

public class Data_tlvTagInfo {


	private final String m_className = "Data_tlvTagInfo";

	public int m_wTag;	
	public int m_bMin;	
	public int m_bMax;
	public int m_bType;	
	public String m_description;
	
	public Data_tlvTagInfo()
	{
		init();
	} 
	
	/**
	 * init runs first, then every field is overwritten by the arguments.
	 */
	public Data_tlvTagInfo(
			int wTag,	
			int bMin,	
			int bMax,
			int bType,	
			String description)
	{
		init();
		m_wTag=wTag;	
		m_bMin=bMin;		
		m_bMax=bMax;	
		m_bType=bType;	
		m_description=description;
	} 
	
	private void init()
	{
		m_wTag=-1;	
		m_bMin=-1;		
		m_bMax=-1;	
		m_bType=-1;	
		m_description="";
	} 

} // class Data_tlvTagInfo
