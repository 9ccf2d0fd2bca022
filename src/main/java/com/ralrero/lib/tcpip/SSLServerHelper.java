/*
 * Process-wide registry of SSL server endpoints keyed by string, each a Data_SSLServerLocal
 * holding its accept thread and its socket wrapper. ssl_accept starts an SSLSocketServerThread and
 * registers the entry straight away. ssl_read and ssl_write look the entry up and use
 * IOStreamHelper on the wrapper's streams. ssl_disconnect stops the thread, closes the socket on a
 * separate thread and drops the entry. The overloads without a key all use KEY_LOCAL_COMMON.
 * getInstance(true) replaces the singleton, so entries held by the old one are no longer reached
 * through getInstance.
 */
package com.ralrero.lib.tcpip;

import com.ralrero.lib.Callback;
import com.ralrero.lib.IOStreamHelper;
import com.ralrero.lib.Logger;
import com.ralrero.lib.sp530.comm_protocol_c.T_BUFClass;
import com.ralrero.lib.tcpip.data.Data_SSLServerLocal;
import com.ralrero.lib.tcpip.socket.SSLSocketServerThread;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SSLServerHelper {
    private static final String m_className = "SSLServerHelper";
    public static final String KEY_LOCAL_COMMON = "LOCAL_COMMON";
    private static SSLServerHelper m_inst = null;

    /**
     * Passing true makes the following getInstance() build a new helper with an empty map; nothing
     * registered on the old helper is disconnected here.
     */
    public static SSLServerHelper getInstance(boolean bForceNew) {

        if (bForceNew == true) {
            m_inst = null;
        }

        return getInstance();
    }

    public static SSLServerHelper getInstance() {
        if (m_inst == null) {

            m_inst = new SSLServerHelper();
        }

        return m_inst;
    }

    /**
     * Values are Data_SSLServerLocal; ssl_accept and ssl_disconnect change the map while holding
     * its lock.
     */
    public HashMap<String, Object> m_sslServerHash = new HashMap<String, Object>();

    private SSLServerHelper() {

    }

    public synchronized T_BUFClass ssl_read(int max_readbyte_length) {

        return ssl_read(KEY_LOCAL_COMMON, max_readbyte_length);
    }

    public boolean ssl_write(byte[] buf) {
        return ssl_write(KEY_LOCAL_COMMON, buf);
    }

    public void ssl_accept(Data_SSLServerLocal dataSSLServerLocal, Callback cb_success_listening, Callback cb_fail_listening) {
        ssl_accept(KEY_LOCAL_COMMON, dataSSLServerLocal, cb_success_listening, cb_fail_listening);
    }

    public void ssl_disconnect() {
        ssl_disconnect(KEY_LOCAL_COMMON);
    }

    public boolean isValidConnection() {
        return isValidConnection(KEY_LOCAL_COMMON);
    }

    /**
     * Delegates with a wait value of -1. The result is null when the key is missing, the entry has
     * no socket wrapper, or the stream read returns null.
     */
    public synchronized T_BUFClass ssl_read(String key, int max_readbyte_length) {
        long tWaitInMs = -1;
        return ssl_read(key, tWaitInMs, max_readbyte_length);
    }

    private T_BUFClass ssl_read(String key, long tWaitInMs, int max_readbyte_length) {
        T_BUFClass result = null;
        Object obj = m_sslServerHash.get(key);

        if (obj != null) {
            Data_SSLServerLocal dataSSLServerLocal = (Data_SSLServerLocal) obj;

            // The entry is registered as soon as accepting starts, so it can exist while no socket
            // wrapper is set yet; the read then returns null.
            if (dataSSLServerLocal.m_tcpipSocketClass == null) {
                Logger.w(m_className, "ssl_read, dataSSLServerLocal.m_tcpipSocketClass is NULL");
                return result;
            }

            InputStream is = dataSSLServerLocal.m_tcpipSocketClass.getInputStream();
            IOStreamHelper instIOStreamHelper = IOStreamHelper.getInstance();

            byte[] buf = instIOStreamHelper.readData_IOStreamMethod(is, max_readbyte_length);

            if (buf != null) {
                // Wraps the bytes as a single chunk and adds their count to d_len; for example, 12
                // bytes read leave d_len 12 higher than the new buffer started with.
                result = new T_BUFClass();
                result.add2tail_sbuf(buf);
                result.d_len += buf.length;
            }
        }

        return result;
    }


    /**
     * Returns false when the key is not registered or the entry has no socket wrapper; otherwise
     * returns what writeData reports.
     */
    public boolean ssl_write(String key, byte[] buf) {
        boolean bWrite = false;
        Object obj = m_sslServerHash.get(key);

        if (obj == null) {
            Logger.w(m_className, "ssl_write, key: " + key + ", Data_SSLServerLocal obj is NULL");
            return bWrite;
        }

        if (obj != null) {
            Data_SSLServerLocal dataSSLServerLocal = (Data_SSLServerLocal) obj;

            if (dataSSLServerLocal.m_tcpipSocketClass == null) {
                Logger.w(m_className, "ssl_write, dataSSLServerLocal.m_tcpipSocketClass is NULL");

                return bWrite;
            }

            if (dataSSLServerLocal.m_tcpipSocketClass != null) {
                OutputStream os = dataSSLServerLocal.m_tcpipSocketClass.getOutputStream();
                IOStreamHelper instIOStreamHelper = IOStreamHelper.getInstance();

                Logger.i(m_className, "ssl_write START, key: " + key);

                bWrite = instIOStreamHelper.writeData(os, buf);

                Logger.i(m_className, "ssl_write FINISH, key: " + key);
            }

        }

        return bWrite;
    }

    /**
     * Works only when the key is not yet registered; calling it again with the same key does
     * nothing and fires neither callback.
     */
    public void ssl_accept(String key, Data_SSLServerLocal dataSSLServerLocal, Callback cb_success_listening, Callback cb_fail_listening) {
        Logger.i(m_className, "ssl_accept called");

        if (m_sslServerHash.get(key) == null) {
            final String fKey = key;
            final Data_SSLServerLocal fdataSSLServerLocal = dataSSLServerLocal;

            // Wraps the caller's success callback so the key is logged before it runs; a null
            // callback is allowed.
            Callback<Object> cb_success_listening_leveltwo = new Callback<Object>() {
                @Override
                public Void call() throws Exception {
                    Logger.i(m_className, "ssl_accept, fKey: " + fKey);

                    if (cb_success_listening != null) {
                        cb_success_listening.call();
                    }

                    return null;
                }
            };

            SSLSocketServerThread sslSocketServerThread = new SSLSocketServerThread(dataSSLServerLocal, cb_success_listening_leveltwo, cb_fail_listening);
            sslSocketServerThread.start();
            // Kept on the entry so ssl_disconnect can cancel this thread later.
            dataSSLServerLocal.m_acceptThread = sslSocketServerThread;

            // Same lock as ssl_disconnect, so an entry is not put while another thread is removing
            // under this key.
            synchronized (m_sslServerHash) {
                m_sslServerHash.put(fKey, fdataSSLServerLocal);
            }

            Logger.i(m_className, "ssl_accept, key: " + key + ", accepting");
        }
    }

    /**
     * The lookup, thread stop, socket close and removal all run under the map lock, so when two
     * threads disconnect the same key, the second finds no entry and returns.
     */
    public void ssl_disconnect(String key) {
        synchronized (m_sslServerHash) {//Keep two threads from running the block below at the same time
            Object obj = m_sslServerHash.get(key);

            if (obj == null)
                return;

            Data_SSLServerLocal dataSSLServerLocal = (Data_SSLServerLocal) obj;

            if (dataSSLServerLocal.m_acceptThread != null) {
                if (dataSSLServerLocal.m_acceptThread instanceof SSLSocketServerThread) {//SSL server threads are stopped through cancel()
                    ((SSLSocketServerThread) dataSSLServerLocal.m_acceptThread).cancel();
                } else {
                    if (dataSSLServerLocal.m_acceptThread.isInterrupted() == false)
                        dataSSLServerLocal.m_acceptThread.interrupt();
                }

                dataSSLServerLocal.m_acceptThread = null;
            }

            TCPIPSocketClass tcpipSocketClass = dataSSLServerLocal.m_tcpipSocketClass;
            if (tcpipSocketClass != null) {
                // Closing on a separate thread lets this method, and the lock it holds, return
                // without waiting for the streams and socket to close.
                tcpipSocketClass.safeFreeSocketByThread();//Anyway, use thread to disconnect
            }


            // Removal lets a later ssl_accept with the same key start a fresh listener.
            m_sslServerHash.remove(key);

            Logger.i(m_className, "ssl_disconnect, key: " + key + ", disconnect, port: " + dataSSLServerLocal.m_port);
        }
    }

    public void ssl_disconnectAll() {
        Logger.i(m_className, "ssl_disconnectAll");
        List<String> keyList = null;

        // Iterates over a copy because each ssl_disconnect call removes its key from the map.
        keyList = new ArrayList<String>(m_sslServerHash.keySet()); //for concurrency problem, make a clone set

        String key = null;

        for (int i = 0; i < keyList.size(); i++) {
            key = keyList.get(i);
            ssl_disconnect(key);
        }
    }

    /**
     * True only when an entry exists, is a Data_SSLServerLocal, has a socket wrapper, and the
     * wrapper reports its socket connected; a wrapper whose socket was freed reports false.
     */
    public boolean isValidConnection(String key) {
        boolean bRet = false;
        Object obj = m_sslServerHash.get(key);

        if (obj == null) {
            Logger.i(m_className, "isValidConnection, obj is NULL");
            return bRet;
        }

        if (obj instanceof Data_SSLServerLocal == false) {
            Logger.i(m_className, "isValidConnection, obj is NOT instanceof Data_SSLServerLocal");
            return bRet;
        }

        Data_SSLServerLocal dataSSLServerLocal = (Data_SSLServerLocal) obj;

        if (dataSSLServerLocal.m_tcpipSocketClass == null) {
            Logger.i(m_className, "isValidConnection, dataSSLServerLocal.m_tcpipSocketClass is NULL");
            return bRet;
        }

        bRet = dataSSLServerLocal.m_tcpipSocketClass.isSocketConnected();

        if (bRet == false) {
            Logger.i(m_className, "isValidConnection, dataSSLServerLocal.m_tcpipSocketClass isSocketConnected is FALSE");
        }

        return bRet;
    }

}
