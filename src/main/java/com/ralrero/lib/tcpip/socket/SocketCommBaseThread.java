/*
 * run only logs a message, so a subclass must override it to use m_socket.
 */
package com.ralrero.lib.tcpip.socket;

import com.ralrero.lib.Logger;

import java.net.Socket;

public class SocketCommBaseThread extends Thread {
	private static final String m_className = "SocketCommBaseThread";

	Socket m_socket;

	public SocketCommBaseThread(Socket socket) {
		m_socket = socket;
	}

	@Override
	public void run() {
		Logger.i(m_className, "You should add your own run function");
	}
}
