/*
 * Holds a network status record: version and link bytes, two rfu bytes, then four-byte ip, netmask
 * and gateway fields and two four-byte dns entries. getDataByteArray() serializes them in that
 * order into 24 bytes (1+1+2+4+4+4+8). printDataByteArray() logs that array as hex.
 */
package com.ralrero.lib.sp530.comm_protocol_c;

import com.ralrero.lib.ByteHexHelper;
import com.ralrero.lib.Logger;
import com.google.common.primitives.Bytes;

import java.util.ArrayList;
import java.util.List;

public class T_NET_STATUS_PARAMClass {
	
	private static final String m_className = "T_NET_STATUS_PARAMClass" ;

	// u8 version;
	// u8 link;
	// u16 rfu
	// u8 ip[4]
	// u8 netmask[4];
	// u8 gateway[4];
	// u8 dns[2][4];

	public byte b_version ;
	public byte b_link ;
	public byte [] w_rfu ;
	public byte [] d_ip ;
	public byte [] d_netmask ;
	public byte [] d_gateway ;
	/**
	 * Only the outer array is created here. init() allocates the two four-byte rows, and reset()
	 * and getDataByteArray() depend on those rows existing.
	 */
	public byte [][] s_dns = new byte [ 2][] ;


	public  T_NET_STATUS_PARAMClass()   {
		
		init() ;
	}

	private void init() {

		w_rfu = new byte[ 2] ;
		d_ip = new byte[ 4] ;
		d_netmask = new byte[ 4] ;
		d_gateway = new byte[ 4] ;
		for ( int i = 0; i<s_dns.length; ++i) {
			s_dns[i] = new byte [ 4] ;
		}



		reset() ;

	}

	public void reset() {

		byte valByte = 0 ;

		b_version = valByte ;
		b_link = valByte ;
		
		for (int i = 0; i<w_rfu.length; ++i) {
			w_rfu[i] = valByte ;	
		}

		for (int i = 0; i<d_ip.length; ++i) {
			d_ip[i] = valByte ;	
		}
		
		for (int i = 0; i<d_netmask.length; ++i) {
			d_netmask[i] = valByte ;	
		}
		
		for (int i = 0; i<d_gateway.length; ++i) {
			d_gateway[i] = valByte ;	
		}	
		
		
		for ( int i = 0; i<s_dns.length; ++i) {
			for ( int j = 0; j<s_dns[i].length; ++j) {
				s_dns[i][j] = valByte ;	
			}
		}

	}



	public byte[] getDataByteArray() {

		List<Byte> list = new ArrayList<Byte>() ;

		list.add(b_version) ;
		list.add(b_link) ;
		list.addAll(Bytes.asList(w_rfu)) ;
		list.addAll(Bytes.asList(d_ip)) ;

		list.addAll(Bytes.asList(d_netmask)) ;
		list.addAll(Bytes.asList(d_gateway)) ;

		// The dns entries are written in index order, so s_dns[0] takes bytes 16 to 19 and
		// s_dns[1] takes bytes 20 to 23.
		for ( int i = 0; i<s_dns.length; ++i) {

			list.addAll(Bytes.asList(s_dns[i])) ;

		}

		return Bytes.toArray(list) ;
	}

	public void printDataByteArray() {

		// Serializes afresh on every call, so the log shows the field values at the moment of the
		// call.
		byte [] buf = getDataByteArray() ;

		ByteHexHelper instByteHexHelper = ByteHexHelper.getInstance() ;

		String strHex = instByteHexHelper.bytesArrayToHexString(buf) ;

		Logger.i(m_className, "printDataByteArray, data byte: "+strHex) ;


	}		




}
