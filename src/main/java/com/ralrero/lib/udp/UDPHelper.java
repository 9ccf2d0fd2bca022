/*
 * Process-wide registry that maps string keys to UDPConnectClientClass objects and forwards reads,
 * writes and disconnects by key. getInstance creates the shared helper on first use;
 * getInstance(true) drops it so the next call builds an empty one. Lookups and changes take the
 * map's own lock, while socket calls on a client run outside it. A key has to be registered
 * through udp_connect before udp_read or udp_write find anything.
 */
package com.ralrero.lib.udp;

import com.ralrero.lib.Callback;
import com.ralrero.lib.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UDPHelper {

    private final static String m_className = "UDPHelper";

    public HashMap<String, Object> m_udpConnectHash;


    private static UDPHelper m_inst = null;

    /**
     * The dropped helper's clients are not disconnected by this call.
     */
    public static UDPHelper getInstance(boolean bForceNew) {

        if (bForceNew) {
            m_inst = null;
        }

        return getInstance();
    }

    public static UDPHelper getInstance() {
        if(m_inst == null){
            m_inst = new UDPHelper();
        }
        return m_inst;
    }

    private UDPHelper() {
        m_udpConnectHash = new HashMap<String, Object>();
    }


    /**
     * Takes the map's lock only for the lookup, not the helper's lock that udp_write holds, so a
     * blocking-mode read waiting for a datagram delays no udp_write.
     */
    public Data_DatagramPacket_lockable udp_read(String key, int max_readbyte_length) {
        Data_DatagramPacket_lockable datagramPacket_lockable = null;

        Object obj;
        synchronized (m_udpConnectHash) {
            obj = m_udpConnectHash.get(key);
        }
        // An unknown key and an empty read both give null.
        if (obj!=null) {
            UDPConnectClientClass udpConnectClientObj = (UDPConnectClientClass)obj;
            datagramPacket_lockable = udpConnectClientObj.read(max_readbyte_length);
        }

        return datagramPacket_lockable;
    }

    /**
     * Holding the helper's lock serializes every send through this helper, so another write cannot
     * refill a client's single reused send packet mid-send.
     */
    public synchronized boolean udp_write(String key, byte[] buf) {
        boolean bWrite = false;

        Object obj;
        synchronized (m_udpConnectHash) {
            obj = m_udpConnectHash.get(key);
        }
        // An unknown key logs a warning and gives false.
        if (obj==null) {
            Logger.w(m_className, "udp_write, key: " + key + ", UDPConnectClientClass obj is NULL, m_udpConnectHash.size(): " + m_udpConnectHash.size());
        }
        if (obj!=null) {
            UDPConnectClientClass udpConnectClientObj = (UDPConnectClientClass)obj;
            bWrite = udpConnectClientObj.write(buf);
        }

        return bWrite;
    }

    public void udp_connect(String key, UDPConnectClientClass udpConnectClientObj) {
        Callback<Object> cb_finish = null;
        udp_connect(key, udpConnectClientObj, cb_finish);
    }
    /**
     * A key already in use keeps its first client. The new object is not stored, and cb_finish
     * receives the registered client, so the callback's parameter is the client actually in use.
     */
    public void udp_connect(String key, UDPConnectClientClass udpConnectClientObj, Callback<Object> cb_finish) {
        if (udpConnectClientObj==null) {
            Logger.w(m_className, "key: " + key + ", udpConnectClientObj is null");
            return;
        }

        final String fKey = key;

        Object obj;
        synchronized (m_udpConnectHash) {
            obj = m_udpConnectHash.get(key);
            if (obj==null) {
                m_udpConnectHash.put(fKey, udpConnectClientObj);
                obj = udpConnectClientObj;
                Logger.i(m_className, "udp_connect, connect info stored, key: " + key);
            }
        }

        // An exception from the callback is logged and not rethrown.
        if (cb_finish!=null) {
            try {
                UDPConnectClientClass result = (UDPConnectClientClass)obj;
                cb_finish.setParameter(result);
                cb_finish.call();
            }catch (Exception ex) {
                Logger.e(m_className, "udp_connect, cb_finish, exception ex: " + ex.toString());
            }
        }
    }

    /**
     * Removes the key after disconnecting.
     */
    public void udp_disconnect(String key, Callback<Object> cb_finish) {
        boolean bRemoveFromList = true;
        udp_disconnect(key, bRemoveFromList, cb_finish);
    }
    public void udp_disconnect(String key, boolean bRemoveFromList) {
        Callback<Object> cb_finish = null;
        udp_disconnect(key, bRemoveFromList, cb_finish);
    }
    /**
     * cb_finish is called with null both when the key is unknown and after a disconnect. With
     * bRemoveFromList false the closed client stays registered under the key, so a later
     * udp_connect with that key keeps the closed one.
     */
    public void udp_disconnect(String key, boolean bRemoveFromList, Callback<Object> cb_finish) {
        Object obj;
        synchronized (m_udpConnectHash) {
            obj = m_udpConnectHash.get(key);
        }
        if (obj==null) {
            if (cb_finish!=null) {
                try {
                    cb_finish.setParameter(null);
                    cb_finish.call();
                }catch (Exception ex) {
                    Logger.e(m_className, "udp_disconnect, cb_finish 1, exception ex: " + ex.toString());
                }
            }
            return;
        }
        UDPConnectClientClass udpConnectClientObj = (UDPConnectClientClass)obj;
        udpConnectClientObj.disconnect();

        if (bRemoveFromList) {
            synchronized (m_udpConnectHash) {
                m_udpConnectHash.remove(key);
            }
        }

        if (cb_finish!=null) {
            try {
                cb_finish.setParameter(null);
                cb_finish.call();
            }catch (Exception ex) {
                Logger.e(m_className, "udp_disconnect, cb_finish 2, exception ex: " + ex.toString());
            }
        }

        Logger.i(m_className, "udp_disconnect, key: " + key + ", disconnect");
    }


    public void udp_disconnectAll() {
        boolean bRemoveFromList = false;
        final List<String> keyList;
        synchronized (m_udpConnectHash) {
            // A copied key list lets each udp_disconnect take the map lock itself without the loop
            // holding it.
            keyList = new ArrayList<String>(m_udpConnectHash.keySet());
        }

        String key = "";
        for (int i=0; i<keyList.size(); i++) {
            key = keyList.get(i);
            // The flag is false here because the map is cleared in one step after the loop.
            udp_disconnect(key, bRemoveFromList);
        }

        // This locks the map, not the helper, so it does not exclude udp_write.
        synchronized (m_udpConnectHash) {
            m_udpConnectHash.clear();
        }
    }
}
