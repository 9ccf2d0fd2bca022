/*
 * Models a four-byte header made of a two-byte length, a sequence byte and a channel byte. The
 * length is kept as raw bytes in w_len and converted to and from an int through DataConvertHelper
 * with the big-endian flag false.
 */
package com.ralrero.lib.sp530.comm_protocol_c;

import com.ralrero.lib.sp530.DataConvertHelper;

public class T_MCP_HDRClass {
	@SuppressWarnings("unused")
	private static final String m_className = "T_MCP_HDRClass" ;

	
	public static final int SIZE_WLEN = 2 ;	
	
	public byte [] w_len ;
	
	
	public byte b_seq ;
	public byte b_ch ;
	


	public  T_MCP_HDRClass()   {
		
		init() ;
	}
	
	
	private void init() {
		
		
		byte valByte = 0 ;
		w_len = new byte[ SIZE_WLEN] ;
		
		b_seq = valByte ;
		b_ch = valByte ;
		
	}
	
	
	
	
	/**
	 * The fixed header length is 2 length bytes + 1 sequence byte + 1 channel byte = 4.
	 */
	public static int size() {
		
		int val = 0 ;
		
		val += SIZE_WLEN ;
		
		
		
		val += 1 ;
		val += 1 ;
		
		
		return val ;
	}
	
	public void reset() {
		
		
		byte valByte = 0 ;
		
		for (int i = 0; i<w_len.length; ++i) {
			w_len[i] = valByte ;	
		}
		
		
		
		b_seq = valByte ;
		b_ch = valByte ;
		
	}


	public int get_lengthInfo() {

		DataConvertHelper inst = DataConvertHelper.getInstance() ;
		boolean	bBigEndian = false ;			
		return inst.convertDataLength2Integer(w_len, bBigEndian) ;

	}
	public void set_lengthInfo(int val) {
		DataConvertHelper inst = DataConvertHelper.getInstance() ;
		boolean	bBigEndian = false ;			
		
		// Only the first two bytes returned are kept, so the helper must return at least two and
		// any higher bytes are dropped.
		byte [] valBytes = inst.converDataLength2byteArray(val, bBigEndian) ; 
		w_len[0] = valBytes[0] ;	
		w_len[1] = valBytes[1] ;	
	}	
}
