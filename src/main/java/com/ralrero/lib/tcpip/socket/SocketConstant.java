package com.ralrero.lib.tcpip.socket;

/**
 * Port 10000 matches the defaults in Data_SSLServerLocal and Data_tcpip_v4.
 */
public class SocketConstant {
	// defines server port
	public static final int DEFAULT_SERVERPORT = 10000;
}
