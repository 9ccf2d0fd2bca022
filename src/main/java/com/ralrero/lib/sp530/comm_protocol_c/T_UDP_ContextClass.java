/*
 * Extends the connection context with a UDP client reference. super() runs reset() first, and only
 * then is this field set to its null initializer.
 */
package com.ralrero.lib.sp530.comm_protocol_c;

import com.ralrero.lib.udp.UDPConnectClientClass;

public class T_UDP_ContextClass extends T_TCP_ContextClass {
	
	protected final String m_className = "T_UDP_ContextClass" ;
	
	public UDPConnectClientClass m_udpConnectClient = null ;
	
	public  T_UDP_ContextClass() {
		super() ;
	}
	
	

}
