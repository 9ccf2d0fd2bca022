/*
 * Shared base of connection data classes; holds the socket wrapper, null until set.
 */
package com.ralrero.lib.tcpip.data;

import com.ralrero.lib.tcpip.TCPIPSocketClass;

public class Data_tcpipBase {
	public TCPIPSocketClass m_tcpipSocketClass;

	public Data_tcpipBase() {
		initBase();
	}

	private void initBase() {
		m_tcpipSocketClass = null;
	}
}
