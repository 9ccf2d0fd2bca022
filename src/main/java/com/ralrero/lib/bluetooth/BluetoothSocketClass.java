/*
 * Fills the inherited input and output streams of SocketBaseClass from a connected
 * BluetoothSocket, once, in the constructor.
 */
package com.ralrero.lib.bluetooth;

import android.bluetooth.BluetoothSocket;

import com.ralrero.lib.Logger;
import com.ralrero.lib.socket.SocketBaseClass;

import java.io.IOException;

/**
 * The Bluetooth twin of TCPIPSocketClass: the streams of a connected BluetoothSocket.
 */
public class BluetoothSocketClass extends SocketBaseClass {
    private static final String m_className = "BluetoothSocketClass";

    protected BluetoothSocket m_socket = null;

    /**
     * A null socket leaves both streams null.
     */
    public BluetoothSocketClass(BluetoothSocket socket) {

        if (socket == null) {
            Logger.w(m_className, "socket is NULL");
            return;
        }

        m_socket = socket;

        // Each stream is fetched in its own try, so a failure on the input stream still lets the
        // output stream be set; a stream that fails is left unassigned.
        try {
            m_socketInputStream = m_socket.getInputStream();
        } catch (IOException ex) {
            Logger.e(m_className, "IOException ex m_socketInputStream");
        }

        try {
            m_socketOutputStream = m_socket.getOutputStream();
        } catch (IOException ex) {
            Logger.e(m_className, "IOException ex m_socketOutputStream");
        }
    }
}
