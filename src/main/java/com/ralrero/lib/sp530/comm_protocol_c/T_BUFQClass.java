/*
 * Holds a three-slot array of buffer references with byte-sized head, tail and count fields; the
 * constructor and reset() null every slot and zero all three fields.
 */
package com.ralrero.lib.sp530.comm_protocol_c;

public class T_BUFQClass {
	@SuppressWarnings("unused")
	private static final String m_className = "T_BUFQClass" ;


	T_BUFClass [] s_buf ;   /* fixed to 3 */

	byte b_count ;


	byte b_head ;

	byte b_tail ;


	
	public T_BUFQClass()   {
		
		init() ;
	}

	private void init() {
		
		s_buf = new T_BUFClass [ 3] ;   /* fixed to 3 */
		reset() ;
		
	}	
	
	public void reset() {
		int i ;
		for ( i = 0; i<s_buf.length; ++i) {
			s_buf[i] = null ;
		}
		
		byte val = 0 ;
		
		b_tail = val ;
		b_head = val ;
		
		b_count = val ;

		
	}

}
