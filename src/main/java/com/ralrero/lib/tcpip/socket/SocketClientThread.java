/*
 * Opens a plain TCP connection on its own thread to the address and port in a Data_tcpip_v4. It
 * hands the connected socket, or null on failure, to the callback through setParameter and then
 * calls the callback on this thread.
 */
package com.ralrero.lib.tcpip.socket;

import com.ralrero.lib.Callback;
import com.ralrero.lib.Logger;
import com.ralrero.lib.tcpip.data.Data_tcpip_v4;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class SocketClientThread extends Thread {
	private static final String m_className = "SocketClientThread";

	private Data_tcpip_v4 m_dataTcpIp;
	private Callback m_cb;

	private Socket m_socket;

	public SocketClientThread(Data_tcpip_v4 dataTcpIp, Callback cb) {
		// The settings are copied, so changes the caller makes after construction do not affect
		// the connection attempt.
		m_dataTcpIp = new Data_tcpip_v4(dataTcpIp);
		m_cb = cb;
	}

	@Override
	public void run() {
		try {
			String serverIP = m_dataTcpIp.getIPString();
			int serverPort = m_dataTcpIp.m_port;
			// Seconds become milliseconds, e.g. 30 gives 30000; a zero timeout falls back to 30
			// seconds instead of waiting without limit.
			int connectTimeout = (int)(m_dataTcpIp.m_connectTimeoutInS * 1000);
			if (connectTimeout == 0) {
				connectTimeout = 30 * 1000;
			}

			InetSocketAddress inetSocketAdd = new InetSocketAddress(serverIP, serverPort);
			m_socket = new Socket();
			m_socket.connect(inetSocketAdd, connectTimeout);
		} catch (UnknownHostException ex_uh) {
			Logger.w(m_className, "ex_uh: " + ex_uh.toString());
			m_socket = null;
		} catch (IOException ex_io) {
			Logger.w(m_className, "ex_io: " + ex_io.toString());
			m_socket = null;
		}

		Logger.i(m_className, m_className + ", run, get m_socket " + ((m_socket != null) ? "SUCCESS" : "FAIL") +
		": " +(m_dataTcpIp.getPrintInfoString()));

		if (m_cb != null) {
			m_cb.setParameter(m_socket);
			try {
				m_cb.call();
			} catch (Exception ex) {
				Logger.e(m_className, "run, exception ex: " + ex.toString());
			}
		}
	}
}
