/*
 * Holds the four-byte d_xg_fip and two-byte w_xg_fport arrays, both zeroed by the constructor and
 * reset(). K_XgramHLen records 6, the sum of those two array sizes.
 */
package com.ralrero.lib.sp530.comm_protocol_c;

public class T_XGRAMClass {
	@SuppressWarnings("unused")
	private static final String m_className = "T_XGRAMClass" ;


	
	public static final int K_XgramHLen = 6 ;
	
	public byte [] d_xg_fip ;
	public byte [] w_xg_fport ;
	

	
	
	public  T_XGRAMClass()   {
		
		init() ;
	}

	private void init() {
		
		d_xg_fip = new byte[ 4] ;
		w_xg_fport = new byte[ 2] ;
		
		
		reset() ;
		
	}	

	public void reset() {
		

		byte valByte = 0 ;
		
		for (int i = 0; i<d_xg_fip.length; ++i) {
			d_xg_fip[i] = valByte ;	
		}

		for (int i = 0; i<w_xg_fport.length; ++i) {
			w_xg_fport[i] = valByte ;	
		}
		
	}


}
