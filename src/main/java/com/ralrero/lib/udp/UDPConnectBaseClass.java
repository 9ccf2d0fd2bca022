/*
 * Wraps one DatagramSocket for sending and receiving UDP datagrams. The socket is not opened here;
 * it must be set, as a subclass does, before write or read. write fills one reused packet with the
 * destination and payload and sends it. read follows m_bReadBlockingMode: in blocking mode it
 * receives on the caller's thread into one reused buffer and cancels any read thread; otherwise it
 * starts an UDPSocketReadThread once and polls its queue. disconnect stops that thread before
 * closing the socket.
 */
package com.ralrero.lib.udp;

import com.ralrero.lib.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPConnectBaseClass {

    private final static String m_className = "UDPConnectBaseClass";

    protected DatagramSocket m_datagramSocket;

    public InetAddress m_inetAdd;
    public int m_port;

    protected DatagramPacket m_datagramPacket;

    protected UDPSocketReadThread m_udpSocketReadThread;

    protected boolean m_bReadBlockingMode;

    private Data_DatagramPacket_lockable m_datagramPacketLockable_blockingMode;
    private byte[] m_DatagramPacketBuf_blockingMode;


    public UDPConnectBaseClass() {
        // Reads start in blocking mode until a subclass calls init again.
        boolean bReadBlockingMode = true;
        this.init(bReadBlockingMode);
    }

    /**
     * Resets every field. The one-byte packet only holds the address, port and data that write
     * replaces on each send.
     */
    protected void init(boolean bReadBlockingMode) {
        this.m_inetAdd = null;
        this.m_port = 20000;   //default 20000
        this.m_datagramSocket = null;


        this.m_udpSocketReadThread = null;
        this.m_bReadBlockingMode = bReadBlockingMode;
        this.m_datagramPacketLockable_blockingMode = null;
        this.m_DatagramPacketBuf_blockingMode = null;

        byte[] tmp = new byte[1];
        this.m_datagramPacket = new DatagramPacket(tmp, tmp.length);
    }

    /**
     * Returns true only when send completes; an invalid argument or an IOException gives false
     * after a warning.
     */
    public boolean write(InetAddress address, int port, byte[] buf) {
        boolean bWrite = false;

        if (address==null) {
            Logger.w(m_className, "write, address is null");
            return bWrite;
        }
        if (port<=0) {
            Logger.w(m_className, "write, port<=0: " + port);
            return bWrite;
        }
        if (buf==null) {
            Logger.w(m_className, "write, buf is null");
            return bWrite;
        }


        m_datagramPacket.setAddress(address);
        m_datagramPacket.setPort(port);
        m_datagramPacket.setData(buf);

        try {
            m_datagramSocket.send(m_datagramPacket);

            bWrite = true;
        } catch(IOException ioex) {
            Logger.w(m_className, "write, IOException ioex: " + ioex.toString());
        }

        return bWrite;
    }

    public Data_DatagramPacket_lockable read(int max_readbyte_length) {
        Data_DatagramPacket_lockable datagramPacket_lockable = null;

        // A read thread left over from non-blocking mode is cancelled before this thread receives
        // on the socket itself.
        if (m_bReadBlockingMode) {
            if (m_udpSocketReadThread!=null) {
                m_udpSocketReadThread.cancel();
                m_udpSocketReadThread = null;
            }

            datagramPacket_lockable = read_blockingMode(max_readbyte_length);
        } else {
            if (m_udpSocketReadThread==null) {
                // The first non-blocking call fixes the thread's buffer size, and later
                // max_readbyte_length values are ignored; until a datagram is queued the call
                // returns null.
                m_udpSocketReadThread = new UDPSocketReadThread(m_datagramSocket, max_readbyte_length);
                m_udpSocketReadThread.start();
            }

            datagramPacket_lockable = m_udpSocketReadThread.read();
        }

        return datagramPacket_lockable;
    }

    private void createDatagramPacketLockable_blockingMode(int max_readbyte_length) {
        m_DatagramPacketBuf_blockingMode = new byte[max_readbyte_length];
        DatagramPacket datagramPacket = new DatagramPacket(m_DatagramPacketBuf_blockingMode, m_DatagramPacketBuf_blockingMode.length);
        m_datagramPacketLockable_blockingMode = new Data_DatagramPacket_lockable(datagramPacket);
    }

    private Data_DatagramPacket_lockable read_blockingMode(int max_readbyte_length) {
        // The buffer is rebuilt only when the length changes; for example, read(512) then
        // read(1024) allocates a new 1024-byte buffer. The same object is returned each time, so
        // the next read overwrites what the caller holds.
        if (m_datagramPacketLockable_blockingMode==null || m_DatagramPacketBuf_blockingMode.length!=max_readbyte_length) {
            createDatagramPacketLockable_blockingMode(max_readbyte_length);
        }

        try {
            m_datagramSocket.receive(m_datagramPacketLockable_blockingMode.m_datagramPacket);
        } catch(IOException ioex) {
            Logger.w(m_className, "read_blockingMode, IOException ioex: " + ioex.toString());
            return null;
        }

        m_datagramPacketLockable_blockingMode.m_bLock = true;

        return m_datagramPacketLockable_blockingMode;
    }


    /**
     * The thread is cancelled first. Closing the socket then makes a receive blocked on it throw,
     * which ends that wait.
     */
    public void disconnect() {

        if (m_udpSocketReadThread!=null) {
            m_udpSocketReadThread.cancel();
            m_udpSocketReadThread = null;
        }

        if (m_datagramSocket!=null) {
            m_datagramSocket.close();
            m_datagramSocket = null;
        }
    }


    //IPaddressByteList......size=4
    public String getIPString(byte[] ipByteList) {
        String strRet = "";
        int val = -1;

        for (int i=0; i<4; i++) {
            val = ipByteList[i];  // convert unsigned byte value to int
            val &= 0x000000FF;
            if (i>0) {
                strRet = strRet + ".";
            }
            strRet = strRet + val;
        }

        return strRet;
    }


}
