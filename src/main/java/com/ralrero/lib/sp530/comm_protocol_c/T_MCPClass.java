/*
 * Keeps state for eight channels, each with a buffer reference, a receive buffer queue and six
 * byte fields, plus shared ack-timer, rts and channel-limit fields. init() allocates the arrays
 * and queues once, and reset() only refills them, so the same arrays and queue objects survive
 * every reset.
 */
package com.ralrero.lib.sp530.comm_protocol_c;

public class T_MCPClass {
	@SuppressWarnings("unused")
	private static final String m_className = "T_MCPClass" ;
	
		
		public boolean m_bJustInit ;
		
		public T_BUFClass [] p_txbuf ;
		public T_BUFQClass [] s_rxbufq ;

		public byte [] b_seq ;
		public byte [] b_ack ;
		public byte [] b_v24 ;
		public byte [] b_pri ;

		public byte [] b_rtr ;
		public  byte [] b_status ;
		 public long b_ack_timer ;
		 public byte b_rts_ack ;
		 public byte b_max_ch ;

		long b_nodata_tx_tmr ;
		long b_nodata_rx_tmr ;
		

	public  T_MCPClass()   {
		
		init() ;
		// This is set after init() because init() ends in reset(), which clears the flag; any
		// later reset() call clears it again.
		m_bJustInit = true ;
	}

	private void init() {
		
		int maxMcpCh = 8 ;
		p_txbuf = new T_BUFClass [ maxMcpCh ] ;
		s_rxbufq = new T_BUFQClass [ maxMcpCh ] ;

		for ( int i = 0; i<maxMcpCh; ++i) {
			s_rxbufq[i] = new T_BUFQClass() ;
		}

		b_seq = new byte [ maxMcpCh ] ;
		b_ack = new byte [ maxMcpCh ] ;
		b_v24 = new byte [ maxMcpCh ] ;
		b_pri = new byte [ maxMcpCh ] ;
		b_rtr = new byte [ maxMcpCh ] ;
		b_status = new byte [ maxMcpCh ] ;

		reset() ;
		
	}
	
	
	public void reset() {

		byte val = 0 ;

		// Must stay equal to the size used in init(), since the loop indexes every per-channel
		// array up to this value.
		int maxMcpCh = 8 ;

		for ( int i = 0; i<maxMcpCh; ++i) {

			p_txbuf[i] = null ;
			s_rxbufq[i].reset() ;

			b_seq[i] = val ;
			b_ack[i] = val ;
			b_v24[i] = val ;
			b_pri[i] = val ;

			b_rtr[i] = val ;
			b_status[i] = val ;

		}			

		b_ack_timer = 0 ;
		b_rts_ack = val ;
		b_max_ch = val ;

		m_bJustInit = false ;

		b_nodata_tx_tmr = val ;
		b_nodata_rx_tmr = val ;
		
		
	}

}
