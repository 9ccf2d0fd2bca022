/*
 * Process-wide registry of outgoing TCP connections keyed by string, each a Data_tcpip_v4 whose
 * m_tcpipSocketClass wraps the connected socket. tcp_connect starts a SocketClientThread and
 * registers the entry only from its callback, once a Socket arrives, then reports the entry, or
 * null, to cb_finish. tcp_read and tcp_write look the entry up and use IOStreamHelper on its
 * streams; both are synchronized on the helper, so reads and writes on all keys take turns.
 * tcp_disconnect closes the socket and, unless told not to, removes the entry; tcp_disconnectAll
 * closes every entry and then clears the map.
 */
package com.ralrero.lib.tcpip;

import com.ralrero.lib.Callback;
import com.ralrero.lib.IOStreamHelper;
import com.ralrero.lib.Logger;
import com.ralrero.lib.sp530.comm_protocol_c.T_BUFClass;
import com.ralrero.lib.tcpip.data.Data_tcpip_v4;
import com.ralrero.lib.tcpip.socket.SocketClientThread;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TCPHelper {
    private static final String m_className = "TCPHelper";
    private static TCPHelper m_inst = null;

    /**
     * Passing true makes the following getInstance() build a new helper with an empty map;
     * existing connections are not closed here.
     */
    public static TCPHelper getInstance(boolean bForceNew) {

        if (bForceNew == true) {
            m_inst = null;
        }

        return getInstance();
    }

    public static TCPHelper getInstance() {
        if (m_inst == null) {

            m_inst = new TCPHelper();
        }

        return m_inst;
    }

    /**
     * Values are Data_tcpip_v4; writers lock the map itself, while reads and writes lock the
     * helper.
     */
    public HashMap<String, Object> m_tcpConnectHash = new HashMap<String, Object>();

    private TCPHelper() {

    }

    /**
     * Delegates with a wait value of 5000 ms.
     */
    public synchronized T_BUFClass tcp_read(String key, int max_readbyte_length) {

        long tWaitInMs = 5000;

        return tcp_read(key, tWaitInMs, max_readbyte_length);
    }

    /**
     * Returns null when the key is not registered or the stream read returns null. Otherwise the
     * bytes become one chunk, with d_len raised by their count; for example, 8 bytes read raise it
     * by 8.
     */
    public synchronized T_BUFClass tcp_read(String key, long tWaitInMs, int max_readbyte_length) {
        T_BUFClass result = null;
        Object obj = m_tcpConnectHash.get(key);

        if (obj != null) {
            Data_tcpip_v4 dataTcpIpVFour = (Data_tcpip_v4) obj;

            InputStream is = dataTcpIpVFour.m_tcpipSocketClass.getInputStream();
            IOStreamHelper instIOStreamHelper = IOStreamHelper.getInstance();

            byte[] buf = instIOStreamHelper.readDataWithCheckISAvailable_IOStreamMethod(is, max_readbyte_length);

            if (buf != null) {
                result = new T_BUFClass();
                result.add2tail_sbuf(buf);
                result.d_len += buf.length;

                Logger.v(m_className, "tcp_read, triggered");
            }
        }

        return result;
    }

    /**
     * Returns false, after logging, when the key is missing or the entry has no socket wrapper;
     * otherwise returns what writeData reports.
     */
    public synchronized boolean tcp_write(String key, byte[] buf) {
        boolean bWrite = false;
        Object obj = m_tcpConnectHash.get(key);

        if (obj == null) {
            Logger.w(m_className, "tcp_write, key: " + key + ", Data_tcpip_v4 obj is NULL, m_tcpConnectHash.size(): " + m_tcpConnectHash.size());
        }

        if (obj != null) {
            Data_tcpip_v4 dataTcpIpVFour = (Data_tcpip_v4) obj;

            if (dataTcpIpVFour.m_tcpipSocketClass == null) {
                Logger.w(m_className, "tcp_write, key: " + key + ", dataTcpIpVFour.m_tcpipSocketClass is NULL");
            }

            if (dataTcpIpVFour.m_tcpipSocketClass != null) {
                OutputStream os = dataTcpIpVFour.m_tcpipSocketClass.getOutputStream();
                IOStreamHelper instIOStreamHelper = IOStreamHelper.getInstance();

                Logger.v(m_className, "tcp_write START, key: " + key + ", OuputStream: " + os.toString());

                bWrite = instIOStreamHelper.writeData(os, buf);

                Logger.v(m_className, "tcp_write FINISH, key: " + key + ", OuputStream: " + os.toString());
            }

        }

        return bWrite;
    }


    /**
     * If the key is already registered, no new connection is made and cb_finish gets the existing
     * entry at once on the calling thread. Otherwise cb_finish runs later, from the connect
     * thread's callback.
     */
    public void tcp_connect(String key, Data_tcpip_v4 dataTcpIp, Callback<Object> cb_finish) {
        final String fKey = key;

        if (m_tcpConnectHash.get(key) == null) {//Don't connect it again!

            final Data_tcpip_v4 fDataTcpIp = dataTcpIp;
            // The parameter is the connected Socket on success; anything else counts as a failed
            // connect, leaving result null.
            Callback<Object> cb = new Callback<Object>() {
                @Override
                public Void call() throws Exception {
                    Data_tcpip_v4 result = null;
                    Object obj = this.getParameter();

                    if (obj instanceof Socket) {
                        Socket objSocket = (Socket) obj;

                        TCPIPSocketClass tcpipSocketClass = new TCPIPSocketClass(objSocket);
                        // Stored from the connect thread. Reads and writes on this key fail until
                        // then. When a connect on the same key finished first, that one stays and
                        // this socket is closed.
                        synchronized (m_tcpConnectHash) {
                            result = (Data_tcpip_v4) m_tcpConnectHash.get(fKey);
                            if (result == null) {
                                result = fDataTcpIp;
                                result.m_tcpipSocketClass = tcpipSocketClass;
                                m_tcpConnectHash.put(fKey, result);
                            }
                        }
                        if (result.m_tcpipSocketClass != tcpipSocketClass) {
                            tcpipSocketClass.safeFreeSocket();
                        }

                        Logger.i(m_className, "tcp_connect, connected, key: " + fKey + ", " + fDataTcpIp.getPrintInfoString());
                    } else {
                        Logger.i(m_className, "tcp_connect, disconnected, key: " + fKey + ", " + fDataTcpIp.getPrintInfoString());
                    }

                    // Gets the registered entry, which can be an earlier connection on the same
                    // key, or null when the connect failed.
                    if (cb_finish != null) {
                        cb_finish.setParameter(result);
                        cb_finish.call();
                    }

                    return null;
                }
            };

            // The thread connects using the address data in dataTcpIp and hands its outcome to cb.
            SocketClientThread socketConnectThread = new SocketClientThread(dataTcpIp, cb);
            socketConnectThread.start();
        } else {
            // Exceptions thrown by cb_finish are logged here instead of reaching the caller.
            if (cb_finish != null) {
                try {
                    Data_tcpip_v4 result = (Data_tcpip_v4) m_tcpConnectHash.get(fKey);

                    cb_finish.setParameter(result);
                    cb_finish.call();
                } catch (Exception ex) {
                    Logger.e(m_className, "tcp_connect, cb_finish, exception ex: " + ex.toString());
                }
            }

            Logger.i(m_className, "tcp_connect, already connected, key: " + key + ", connected: " + dataTcpIp.getPrintInfoString());
        }
    }

    /**
     * Removes the entry and reports to no callback.
     */
    public void tcp_disconnect(String key) {
        Callback<Object> cb_finish = null;
        tcp_disconnect(key, cb_finish);
    }

    /**
     * Always removes the entry from the map.
     */
    public void tcp_disconnect(String key, Callback<Object> cb_finish) {
        boolean bRemoveFromList = true;
        tcp_disconnect(key, bRemoveFromList, cb_finish);
    }

    /**
     * With bRemoveFromList false, the entry stays in the map after its socket is closed.
     */
    public void tcp_disconnect(String key, boolean bRemoveFromList) {
        Callback<Object> cb_finish = null;
        tcp_disconnect(key, bRemoveFromList, cb_finish);
    }

    /**
     * An unknown key still calls cb_finish with null, so a caller waiting on it goes on. The
     * socket is closed on this thread, and safeFreeSocket runs cb_finish once the streams and
     * socket are closed.
     */
    public void tcp_disconnect(String key, boolean bRemoveFromList, Callback<Object> cb_finish) {
        Object obj = m_tcpConnectHash.get(key);

        if (obj == null) {
            if (cb_finish != null) {
                try {
                    cb_finish.setParameter(null);
                    cb_finish.call();
                } catch (Exception ex) {
                    Logger.e(m_className, "tcp_disconnect, cb_finish, exception ex: " + ex.toString());
                }
            }

            return;
        }

        Data_tcpip_v4 objTcpipVFour = (Data_tcpip_v4) obj;

        TCPIPSocketClass tcpipSocketClass = objTcpipVFour.m_tcpipSocketClass;
        if (tcpipSocketClass != null) {
            tcpipSocketClass.safeFreeSocket(cb_finish);
        }

        // tcp_disconnectAll passes false, then clears the whole map once at the end.
        if (bRemoveFromList == true) {
            synchronized (m_tcpConnectHash) {
                m_tcpConnectHash.remove(key);
            }
        }

        Logger.i(m_className, "tcp_disconnect, key: " + key + ", disconnect: " + objTcpipVFour.getPrintInfoString());
    }

    /**
     * Takes a snapshot of the keys under the lock, closes each entry without removing it, then
     * empties the map in one step.
     */
    public void tcp_disconnectAll() {
        List<String> keyList = null;
        boolean bRemoveFromList = false;

        synchronized (m_tcpConnectHash) {
            keyList = new ArrayList<String>(m_tcpConnectHash.keySet());

        }

        String key = null;

        for (int i = 0; i < keyList.size(); i++) {
            key = keyList.get(i);
            tcp_disconnect(key, bRemoveFromList);
        }

        synchronized (m_tcpConnectHash) {
            m_tcpConnectHash.clear();
        }
    }

    /**
     * True only when the key is registered, its wrapper still holds a socket, and that socket
     * reports connected; safeFreeSocket clears the socket, so a freed entry reports false.
     */
    public boolean tcp_isConnected(String key) {
        boolean bConnect = false;
        Object obj = m_tcpConnectHash.get(key);

        if (obj == null) {
            Logger.i(m_className, "tcp_isConnected, obj is null");
            return bConnect;
        }

        Data_tcpip_v4 objTcpipVFour = (Data_tcpip_v4) obj;

        TCPIPSocketClass tcpipSocketClass = objTcpipVFour.m_tcpipSocketClass;
        Socket socket = tcpipSocketClass.getSocket();

        if (socket == null) {
            Logger.i(m_className, "tcp_isConnected, socket object is null");
            return bConnect;
        }

        return socket.isConnected();
    }
}
