/*
 * Background receiver that fills a pool of two packet buffers from a socket and hands filled ones
 * to a poller. run loops until cancel or an interrupt: it waits while a packet is queued, takes a
 * buffer whose m_bLock is clear, receives into it, locks it and queues it. read, called from
 * another thread, removes the queued packet and wakes run. A buffer stays locked until its
 * consumer clears m_bLock, so once both buffers are held, run only polls every 10 ms.
 */
package com.ralrero.lib.udp;

import com.ralrero.lib.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;

//
//
//read UDP packet, thread
//
//
public class UDPSocketReadThread extends Thread {

    private final static String m_className = "UDPSocketReadThread";
    /**
     * Two buffers let the consumer keep one packet while the next datagram is received into the
     * other.
     */
    private final static int SIZE_DATAGRAMPACKET_LOCKABLE_ARRAY = 2;

    /**
     * cancel sets it, and run checks it at the top of each pass.
     */
    private boolean m_bCancel;

    private Data_DatagramPacket_lockable[] m_datagramPacketLockableArray;

    /**
     * Shared with run under its own lock. Because run waits while it is not empty, it holds at
     * most one packet.
     */
    public List<Data_DatagramPacket_lockable> m_readPacketList;

    private DatagramSocket m_datagramSocket;
    private int m_size_datagramBuf;




    /**
     * With size_datagrambuf below 1 no buffers are made, so run never finds a free one and only
     * polls every 10 ms.
     */
    public UDPSocketReadThread(DatagramSocket datagramSocket, int size_datagrambuf) {
        init();

        m_datagramSocket = datagramSocket;

        loadDatagramPacketLockableArrayBuffers(size_datagrambuf);
    }


    private void init() {
        m_bCancel = false;
        m_size_datagramBuf = 0;
        m_readPacketList = new ArrayList<Data_DatagramPacket_lockable>();
        m_datagramSocket = null;
        m_datagramPacketLockableArray = new Data_DatagramPacket_lockable[SIZE_DATAGRAMPACKET_LOCKABLE_ARRAY];
    }

    /**
     * Replaces every slot with a new unlocked buffer of that size. A size below 1 changes nothing
     * and returns false.
     */
    public boolean loadDatagramPacketLockableArrayBuffers(int size_datagrambuf) {
        boolean bCreate = false;

        if (size_datagrambuf<1) {
            Logger.w(m_className, "loadDatagramPacketLockableArrayBuffers, size_datagrambuf<1");
            return bCreate;
        }

        m_size_datagramBuf = size_datagrambuf;

        byte[] bufTmp;
        DatagramPacket datagramPacket;
        Data_DatagramPacket_lockable datagramPacketLockable;
        synchronized (m_datagramPacketLockableArray) {
            for (int i=0; i<m_datagramPacketLockableArray.length; i++) {
                bufTmp = new byte[m_size_datagramBuf];
                datagramPacket = new DatagramPacket(bufTmp, bufTmp.length);
                datagramPacketLockable = new Data_DatagramPacket_lockable(datagramPacket);
                m_datagramPacketLockableArray[i] = datagramPacketLockable;
            }
        }

        return true;
    }

    /**
     * Never blocks: returns the oldest queued packet, or null.
     */
    public Data_DatagramPacket_lockable read() {

        synchronized (m_readPacketList) {
            if (m_readPacketList.size() > 0) {
                Logger.i(m_className, "read, m_readPacketList.size(): " + m_readPacketList.size());

                int idx = 0;
                Data_DatagramPacket_lockable datagramPacketLockable = m_readPacketList.get(idx);
                m_readPacketList.remove(idx);
                // Wakes run from its wait so that it can receive the next datagram.
                m_readPacketList.notifyAll();

                return datagramPacketLockable;
            } else {
                return null;
            }
        }
    }

    /**
     * Scans in slot order, so slot 0 is reused whenever it is free. Null means every buffer is
     * locked or missing.
     */
    public Data_DatagramPacket_lockable getAvailable_datagramPacket_lockable() {
        Data_DatagramPacket_lockable datagramPacket_lockable = null, tmp;

        for (int i=0; i<m_datagramPacketLockableArray.length; i++) {
            tmp = m_datagramPacketLockableArray[i];
            if (tmp!=null && tmp.m_bLock==false) {
                datagramPacket_lockable = tmp;
                break;
            }
        }

        return datagramPacket_lockable;
    }


    @Override
    public void run() {
        Data_DatagramPacket_lockable datagramPacket_lockable = null;

        while (true) {
            if (m_bCancel) {
                Logger.i(this.m_className, "UDPSocketReadThread, run, m_bCancel is true");
                break;
            }

            boolean bInterrupt = isInterrupted();
            if (bInterrupt) {
                Logger.i(this.m_className, "UDPSocketReadThread, run, bInterrupt is true");
                break;
            }

            try {
                synchronized (m_readPacketList) {
                    // Blocks until read takes the queued packet.
                    if (m_readPacketList.size() > 0) {
                        try {
                            m_readPacketList.wait();
                        } catch (InterruptedException iex) {
                            // Setting the interrupt flag again makes the next pass exit through
                            // isInterrupted.
                            interrupt();
                        }
                    }
                }

                // Checked again because the wait can also end with the packet still queued.
                if (m_readPacketList.size()>0) {
                    continue;
                }


                datagramPacket_lockable = getAvailable_datagramPacket_lockable();

                // Both buffers are locked. A consumer frees one by clearing its m_bLock, which
                // notifies nobody, so the wait is short and the buffers are looked at again.
                if (datagramPacket_lockable==null) {
                    synchronized (m_readPacketList) {
                        try {
                            m_readPacketList.wait(10);
                        } catch (InterruptedException iex) {
                            interrupt();
                        }
                    }
                    // no free buffer yet, look again on the next pass
                    continue;
                }

                if (m_datagramSocket==null) {
                    Logger.w(m_className, "UDPSocketReadThread, m_datagramSocket is null");
                    continue;
                }
                if (m_datagramSocket.isClosed()) {
                    Logger.w(m_className, "UDPSocketReadThread, m_datagramSocket is close");
                    continue;
                }

                // Blocks until a datagram arrives. An IOException, such as one from closing the
                // socket, is logged and the loop goes on.
                m_datagramSocket.receive(datagramPacket_lockable.m_datagramPacket);

                synchronized (m_readPacketList) {
                    // A zero-length datagram is not queued, and its buffer stays unlocked for
                    // reuse.
                    if (datagramPacket_lockable.m_datagramPacket.getLength() > 0) {
                        datagramPacket_lockable.m_bLock = true;
                        m_readPacketList.add(datagramPacket_lockable);
                    }
                }
            } catch(IOException ioex) {
                Logger.w(m_className, "UDPSocketReadThread, run, IOException ioex: " + ioex.toString());
            }
        } //while
    }

    /**
     * A receive that is already blocked keeps waiting until a datagram arrives or the socket is
     * closed, which disconnect does right after cancel.
     */
    public void cancel() {
        Logger.i(this.m_className, "cancel called");
        m_bCancel = true;

        interrupt();
    }
}
