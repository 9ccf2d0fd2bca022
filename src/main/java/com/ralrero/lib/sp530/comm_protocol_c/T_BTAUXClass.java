/*
 * Holds a set of package-visible buffer references, lengths, sequence and state bytes, retry
 * counts, gap values and timers, and has no logic beyond setting them up. The constructor runs
 * reset(), which sets every field to zero, false or null, except s_resp and p_rpr, which get fresh
 * objects.
 */
package com.ralrero.lib.sp530.comm_protocol_c;

public class T_BTAUXClass {
	@SuppressWarnings("unused")
	private static final String m_className = "T_BTAUXClass" ;


	T_BUFClass s_resp  ;


	Data_bytearray_withoffset p_rpr ;  /* pointer to caller provided data area */

	T_BUFClass p_txptr   ; /* pend_msg */
	T_BUFClass p_rxptr   ;
	T_BUFClass p_msgptr  ;



	int w_rcr ;
	int w_rxlen ;

	long b_tx_gap ;
	long b_rx_gap ;
	long b_resp_gap ;
	byte b_txseq ;
	byte b_rxseq ;
	byte b_retry_limit ;
	byte b_protocol ;


	boolean b_send_byte ;

	byte b_send_status ;

	byte b_tx_state ;
	byte b_rx_state ;
	boolean b_rxvalid ;	/* indicates valid incoming packet */

	byte b_retx_cnt ;

	long b_tx_idle_tmr ;
	long b_tx_resp_tmr ;

	long b_rx_idle_tmr ;

	long b_nodata_tx_tmr   ;
	long b_nodata_rx_tmr   ;



	public  T_BTAUXClass()   {

		init() ;
	}

	private void init() {

		reset() ;

	}

	public void reset() {

		// reset() allocates new s_resp and p_rpr objects rather than clearing the old ones, so
		// anyone still holding the earlier references keeps objects that this instance no longer
		// uses.
		s_resp = new T_BUFClass() ;

		p_rpr = new Data_bytearray_withoffset() ;

		p_txptr = null   ;
		p_rxptr = null   ;
		p_msgptr = null  ;


		w_rcr = 0 ;
		w_rxlen = 0 ;

		byte valByte = 0 ;

		// The long gap and timer fields take this byte widened to 0L, the same as assigning 0
		// directly.
		b_tx_gap = valByte ;
		b_rx_gap = valByte ;
		b_resp_gap = valByte ;

		b_txseq = valByte ;
		b_rxseq = valByte ;

		b_retry_limit = valByte ;
		b_protocol = valByte ;


		b_send_byte = false ;
		b_send_status = valByte ;

		b_tx_state = valByte ;
		b_rx_state = valByte ;

		b_rxvalid = false ;	/* indicates valid incoming packet */

		b_retx_cnt = valByte ;

		b_tx_idle_tmr = valByte ;
		b_tx_resp_tmr = valByte ;

		b_rx_idle_tmr = valByte ;

		b_nodata_tx_tmr = valByte ;
		b_nodata_rx_tmr = valByte ;

	}

}
