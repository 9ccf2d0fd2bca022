/*
 * Wraps one java.net.Socket together with the input and output streams taken from it at
 * construction, stored in stream fields inherited from SocketBaseClass. safeFreeSocket closes the
 * input stream, the output stream and then the socket, ignoring IOExceptions. It nulls each field,
 * so a repeated call only runs the callback. It then runs the optional cb_finish.
 * safeFreeSocketByThread does the same work on a new thread. A null socket passed to the
 * constructor leaves m_socket null and opens no streams.
 */
package com.ralrero.lib.tcpip;

import com.ralrero.lib.Callback;
import com.ralrero.lib.Logger;
import com.ralrero.lib.socket.SocketBaseClass;

import java.io.IOException;
import java.net.Socket;

public class TCPIPSocketClass extends SocketBaseClass {
    private static final String m_className = "TCPIPSocketClass";

    protected Socket m_socket = null;

    public TCPIPSocketClass(Socket socket) {

        if (socket == null) {
            Logger.w(m_className, "socket is NULL");
            return;
        }

        // Set first, because both stream lookups below read m_socket.
        setSocket(socket);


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

    public void setSocket(Socket socket) {
        m_socket = socket;
    }

    public Socket getSocket() {
        return m_socket;
    }

    /**
     * False when no socket was given or safeFreeSocket has already cleared it.
     */
    public boolean isSocketConnected() {
        boolean flag = false;

        if (m_socket != null)
            flag = m_socket.isConnected();

        return flag;
    }

    public void safeFreeSocketByThread() {
        Callback<Object> cb_finish = null;
        safeFreeSocketByThread(cb_finish);
    }

    /**
     * Returns at once; the closing and cb_finish both run on the new thread.
     */
    public void safeFreeSocketByThread(final Callback<Object> cb_finish) {
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        safeFreeSocket(cb_finish);
                    }
                }
        ).start();
    }

    public void safeFreeSocket() {
        Callback<Object> cb_finish = null;
        safeFreeSocket(cb_finish);
    }

    /**
     * Each step checks its field for null first, so calling this twice, or from two paths, does
     * not close the same object again after the first call cleared it.
     */
    public void safeFreeSocket(Callback<Object> cb_finish) {

        if (m_socketInputStream != null) {
            try {
                m_socketInputStream.close();
            } catch (IOException ioe) {
            }//Avoid Crash

            m_socketInputStream = null;
        }

        if (m_socketOutputStream != null) {
            try {
                m_socketOutputStream.close();
            } catch (IOException ioe) {
            }//Avoid Crash
            catch (NullPointerException npe) {
                Logger.w(m_className, "safeFreeSocket, NullPointerException npe: " + npe.toString());
            }

            m_socketOutputStream = null;
        }

        if (m_socket != null) {
            try {
                m_socket.close();
                Logger.v(m_className, "safeFreeSocket socket closed");
            } catch (IOException ioe) {
            }//Avoid Crash

            m_socket = null;
        }

        // An exception from the callback is logged and not thrown back to the caller.
        if (cb_finish != null) {
            try {
                cb_finish.call();
            } catch (Exception ex) {
                Logger.e(m_className, "safeFreeSocket, cb_finish, exception ex: " + ex.toString());
            }
        }

    }

    /**
     * Closes everything without a callback.
     */
    public void onDestroy() {
        safeFreeSocket();
    }

}
