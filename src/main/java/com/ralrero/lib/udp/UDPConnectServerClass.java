/*
 * Opens a UDP socket bound to a fixed local port, so the inherited read and write can receive
 * datagrams and reply to any address given per call.
 */
package com.ralrero.lib.udp;

import com.ralrero.lib.Logger;

import java.net.DatagramSocket;
import java.net.SocketException;

public class UDPConnectServerClass extends UDPConnectBaseClass {

    private final static String m_className = "UDPConnectServerClass";


    public UDPConnectServerClass(int port, boolean bReadBlockingMode) {
        super();

        // Must come before m_port is set, because init resets the port to 20000 and replaces the
        // blocking mode that super() chose.
        init(bReadBlockingMode);

        this.m_port = port;

        createDatagramSocket();
    }


    private void createDatagramSocket() {
        try {
            // Binds the port on all local addresses; if that fails, the socket stays null.
            m_datagramSocket = new DatagramSocket(m_port);
        } catch(SocketException socex) {
            Logger.w(m_className, "createDatagramSocket, SocketException socex: " + socex.toString());
            m_datagramSocket = null;
        }
    }

}
