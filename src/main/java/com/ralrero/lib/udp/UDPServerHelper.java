/*
 * Process-wide registry that maps string keys to UDPConnectServerClass objects, shared through
 * getInstance in the same way as UDPHelper. udp_accept registers an object under a key, udp_read
 * polls it, udp_write sends to an explicit address and port such as the sender of a read packet,
 * and udp_disconnect closes it. Lookups and changes take the map's lock; udp_disconnectAll holds
 * that lock for the whole sweep.
 */
package com.ralrero.lib.udp;

import com.ralrero.lib.Logger;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UDPServerHelper {

    private final static String m_className = "UDPServerHelper";

    public HashMap<String, Object> m_udpConnectHash;


    private static UDPServerHelper m_inst = null;

    /**
     * The dropped helper's servers are not disconnected by this call.
     */
    public static UDPServerHelper getInstance(boolean bForceNew) {

        if (bForceNew) {
            m_inst = null;
        }

        return getInstance();
    }

    public static UDPServerHelper getInstance() {
        if(m_inst == null){
            m_inst = new UDPServerHelper();
        }
        return m_inst;
    }

    private UDPServerHelper() {
        m_udpConnectHash = new HashMap<String, Object>();
    }


    /**
     * Takes the map's lock only for the lookup, not the helper's lock that udp_write holds, so a
     * blocking-mode read waiting for a datagram delays no reply.
     */
    public Data_DatagramPacket_lockable udp_read(String key, int max_readbyte_length) {
        Data_DatagramPacket_lockable datagramPacket_lockable = null;

        Object obj;
        synchronized (m_udpConnectHash) {
            obj = m_udpConnectHash.get(key);
        }
        // An unknown key gives null, as an empty read does.
        if (obj!=null) {
            UDPConnectServerClass udpConnectClientObj = (UDPConnectServerClass)obj;
            datagramPacket_lockable = udpConnectClientObj.read(max_readbyte_length);
        }

        return datagramPacket_lockable;
    }

    /**
     * The helper's lock serializes every reply through this helper. An unknown key returns false
     * after a warning.
     */
    public synchronized boolean udp_write(String key, InetAddress address, int port, byte[] buf) {
        boolean bWrite = false;

        Object obj;
        synchronized (m_udpConnectHash) {
            obj = m_udpConnectHash.get(key);
        }
        if (obj==null) {
            Logger.w(m_className, "udp_write, key: " + key + ", UDPConnectServerClass obj is NULL, m_udpConnectHash.size(): " + m_udpConnectHash.size());
        }
        if (obj!=null) {
            UDPConnectServerClass udpConnectClientObj = (UDPConnectServerClass)obj;
            bWrite = udpConnectClientObj.write(address, port, buf);
        }


        return bWrite;
    }

    /**
     * Only the first object for a key is kept. A later object with the same key is ignored, with
     * no log and no result telling the caller.
     */
    public void udp_accept(String key, UDPConnectServerClass udpConnectServerObj) {
        if (udpConnectServerObj==null) {
            Logger.w(m_className, "key: " + key + ", udpConnectServerObj is null");
            return;
        }

        final String fKey = key;

        synchronized (m_udpConnectHash) {
            Object obj = m_udpConnectHash.get(key);
            if (obj==null) {
                m_udpConnectHash.put(fKey, udpConnectServerObj);
                int port = udpConnectServerObj.m_port;
                Logger.i(m_className, "udp_accept, accept info stored, key: " + key + ", port: " + port);
            }
        }
    }


    /**
     * An unknown key returns quietly. With bRemoveFromList false the closed object stays under its
     * key.
     */
    public void udp_disconnect(String key, boolean bRemoveFromList) {
        Object obj;
        synchronized (m_udpConnectHash) {
            obj = m_udpConnectHash.get(key);
        }
        if (obj==null) {
            return;
        }
        UDPConnectServerClass udpConnectClientObj = (UDPConnectServerClass)obj;
        udpConnectClientObj.disconnect();

        if (bRemoveFromList) {
            synchronized (m_udpConnectHash) {
                m_udpConnectHash.remove(key);
            }
        }

        Logger.i(m_className, "udp_disconnect, key: " + key + ", disconnect");
    }


    public void udp_disconnectAll() {
        boolean bRemoveFromList = false;

        // Safe to iterate directly only because udp_disconnect with false never changes the map;
        // passing true here would throw ConcurrentModificationException. The map's lock keeps
        // other threads' changes out until the map is cleared.
        synchronized (m_udpConnectHash) {
            // udp_disconnect takes the same map lock again on this thread, which Java monitors
            // allow, so the nested locking cannot deadlock.
            Iterator it = m_udpConnectHash.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                String key = (String)pair.getKey();
                udp_disconnect(key, bRemoveFromList);
            }

            // Because the map is cleared inside the same lock, no entry added by another thread is
            // dropped without being disconnected.
            m_udpConnectHash.clear();
        }
    }
}
