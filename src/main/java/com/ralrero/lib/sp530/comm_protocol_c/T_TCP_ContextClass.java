/*
 * Bundles state for one connection: an SSL flag, two buffer references, a state byte, a channel
 * byte and a TCP/IP data object. reset() sets each of these to false, null or 0.
 */
package com.ralrero.lib.sp530.comm_protocol_c;

import com.ralrero.lib.tcpip.data.Data_tcpip_v4;

public class T_TCP_ContextClass {
	/**
	 * This is an instance field, not a static one, so the field of the same name in
	 * T_UDP_ContextClass hides it rather than overriding it.
	 */
	protected final String m_className = "T_TCP_ContextClass" ;


	public boolean m_bUseSSL ;
	public T_BUFClass p_txbuf ;
	public T_BUFClass p_rxbuf ;
	public byte m_state ;
	
	public byte d_ch ;
	
	public Data_tcpip_v4 m_dataTcpIp ;
	
 public T_TCP_ContextClass()   {
		
		init() ;
	}

	private void init() {
		reset() ;
	}
	
	public void reset() {
		m_bUseSSL = false ;
		p_txbuf = null ;
		p_rxbuf = null ;
		m_state = 0 ;
		
		d_ch = 0 ;
		m_dataTcpIp = null ;
	}

}
