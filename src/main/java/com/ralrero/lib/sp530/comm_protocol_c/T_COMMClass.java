/*
 * Groups a pending buffer reference, a receive buffer reference and a list of received message
 * buffers. reset() nulls both references and swaps in a new empty list, leaving any list obtained
 * earlier with its old contents.
 */
package com.ralrero.lib.sp530.comm_protocol_c;

import java.util.ArrayList;
import java.util.List;

public class T_COMMClass {
	@SuppressWarnings("unused")
	private static final String m_className = "T_COMMClass" ;


	public T_BUFClass p_txptr   ; /* pend_msg */
	public T_BUFClass p_rxptr   ;
	public List<T_BUFClass> p_rxmsgArray ;		/*list of received message buffers	*/

	public  T_COMMClass()   {

		init() ;
	}

	private void init() {

		reset() ;

	}

	public void reset() {

		p_txptr = null;   /* pend_msg */
		p_rxptr = null ;
		p_rxmsgArray = new ArrayList<T_BUFClass>();
		
	}
	
}
