/*
 * Pairs a DatagramPacket with an m_bLock flag that marks whether its buffer still holds a received
 * datagram.
 */
package com.ralrero.lib.udp;

import java.net.DatagramPacket;

public class Data_DatagramPacket_lockable {

    private final static String m_className = "Data_DatagramPacket_lockable";

    /**
     * Readers set it after a receive.
     */
    public boolean m_bLock;
    public DatagramPacket m_datagramPacket;

    public Data_DatagramPacket_lockable(DatagramPacket datagramPacket) {
        init();
        m_datagramPacket = datagramPacket;
    }

    private void init() {
        m_bLock = false;
        m_datagramPacket = null;
    }
}
