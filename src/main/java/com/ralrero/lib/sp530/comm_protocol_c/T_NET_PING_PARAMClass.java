/*
 * Holds a ping parameter record of twelve bytes: a version byte, a type byte, two rfu bytes, a
 * four-byte uid and a four-byte ip. It also holds a success flag and a callback, which are not
 * part of the byte layout. load() fills the fields from a byte array in that order and
 * getDataByteArray() writes them back in the same order, so the two round-trip. printInfo() logs
 * the fields, showing single bytes unsigned and arrays as hex.
 */
package com.ralrero.lib.sp530.comm_protocol_c;

import com.ralrero.lib.ByteHexHelper;
import com.ralrero.lib.Callback;
import com.ralrero.lib.Logger;
import com.google.common.primitives.Bytes;

import java.util.ArrayList;
import java.util.List;

public class T_NET_PING_PARAMClass {
	
	private static final String m_className = "T_NET_PING_PARAMClass" ;

	// u8 version;
	// u8 type;
	// u16 rfu
	// u8 uid[4];
	// u8 ip[4];

	public byte b_version ;
	public byte b_type ;
	public byte [] w_rfu ;
	public byte [] d_uid ;
	public byte [] d_ip ;


	/**
	 * Neither this flag nor the callback is read by load() or written by getDataByteArray();
	 * reset() sets them to false and null.
	 */
	public boolean m_bPingSuccess ;
	public Callback<Object> m_cb_ping ;

	public  T_NET_PING_PARAMClass()   {
		
		init() ;
	}

	private void init() {

		w_rfu = new byte[ 2] ;
		d_uid = new byte[ 4] ;
		d_ip = new byte[ 4] ;


		reset() ;

	}

	public void reset() {

		byte valByte = 0 ;

		b_version = valByte ;
		b_type = valByte ;
		
		for (int i = 0; i<w_rfu.length; ++i) {
			w_rfu[i] = valByte ;	
		}

		for (int i = 0; i<d_uid.length; ++i) {
			d_uid[i] = valByte ;	
		}
		
		for (int i = 0; i<d_ip.length; ++i) {
			d_ip[i] = valByte ;	
		}

		m_bPingSuccess = false ;
		
		m_cb_ping = null ;

	}




	/**
	 * Sums the field sizes: 1 + 1 + 2 + 4 + 4 = 12, taken from the array lengths set in init().
	 */
	public int getExpectedDataLength() {
		
		int len = 0 ;
		
		len += 1 ;
		len += 1 ;
		len += w_rfu.length ;
		len += d_uid.length ;
		len += d_ip.length ;
		
		return len ;
	}

	public boolean load(byte [] src) {
		return load(src, 0) ;
	}	

	/**
	 * Returns false and leaves every field unchanged when src is null or too short; otherwise
	 * copies exactly twelve bytes starting at srcPos.
	 */
	public boolean load(byte [] src, int srcPos) {
		
		if( src == null) {
			Logger.w(m_className, "load, src is null") ;
			return false ;
		}
		
		int len_expect = getExpectedDataLength() ;
		
		// Example: srcPos 4 on a 15-byte array needs 16 bytes and is refused; on a 16-byte array
		// it reads indexes 4 to 15.
		int len_test = srcPos+len_expect ;
		
		if( len_test>src.length) {
			Logger.w(m_className, "load, srcPos+len_expect("+len_test+")>src.length("+src.length+")") ;
			return false ;
		}
		
		int pos = srcPos ;
		b_version = src[ pos++] ;
		b_type = src[ pos++] ;
		
		System.arraycopy(src, pos, w_rfu, 0, w_rfu.length) ;
		pos += w_rfu.length ;
		
		System.arraycopy(src, pos, d_uid, 0, d_uid.length) ;
		pos += d_uid.length ;
		
		System.arraycopy(src, pos, d_ip, 0, d_ip.length) ;
		pos += d_ip.length ;
		
		
		return true ;
	}

	public byte[] getDataByteArray() {

		// Guava's Bytes.asList boxes each array into a Byte list, and Bytes.toArray unboxes the
		// combined list into a new twelve-byte array.
		List<Byte> list = new ArrayList<Byte>() ;

		list.add(b_version) ;
		list.add(b_type) ;
		list.addAll(Bytes.asList(w_rfu)) ;
		list.addAll(Bytes.asList(d_uid)) ;
		list.addAll(Bytes.asList(d_ip)) ;

		return Bytes.toArray(list) ;
	}

	public void printInfo() {

		String strText = "" ;

		// Masking with 0xFF prints the byte unsigned, so 0xFF appears as 255 rather than -1.
		int val = b_version & 0x000000FF ;
		strText += "version: "+val ;
		
		val = b_type & 0x000000FF ;
		strText += ", type: "+val ;
		
		ByteHexHelper instByteHexHelper = ByteHexHelper.getInstance() ;
		
		String strVal = instByteHexHelper.bytesArrayToHexString(w_rfu) ;		
		strText += ", rfu: 0x"+strVal ;
		
		strVal = instByteHexHelper.bytesArrayToHexString(d_uid) ;		
		strText += ", uid: 0x"+strVal ;
		
		strVal = instByteHexHelper.bytesArrayToHexString(d_ip) ;		
		strText += ", ip: 0x"+strVal ;
		
		Logger.i(m_className, "printInfo, "+strText) ;
	}		




}
