/*
 * Opens a UDP socket bound to m_bind_port, or to a system-chosen port when that is 0 or less, and
 * sends to a fixed peer address and port given at construction. A failed socket creation is logged
 * and leaves m_datagramSocket null.
 */
package com.ralrero.lib.udp;

import com.ralrero.lib.Logger;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPConnectClientClass extends UDPConnectBaseClass {

    private final static String m_className = "UDPConnectClientClass";

    public int m_bind_port;

    public UDPConnectClientClass(InetAddress inetAdd, int port) {
        this(inetAdd, port, 0, true);
    }

    public UDPConnectClientClass(InetAddress inetAdd, int port, int bind_port, boolean bReadBlockingMode) {
        super();

        // init clears the peer and the bind port, so it has to run before they are set. It also
        // applies the requested read mode over the base constructor's blocking default.
        init(bReadBlockingMode);

        this.m_inetAdd = inetAdd;
        this.m_port = port;
        m_bind_port = bind_port;

        createDatagramSocket();
    }


    public UDPConnectClientClass(byte[] ipByteList, int port) {
        this(ipByteList, port, 0, true);
    }


    public UDPConnectClientClass(byte[] ipByteList, int port, int bind_port, boolean bReadBlockingMode) {
        super();

        init(bReadBlockingMode);

        // An array that is null, not four bytes long or rejected leaves m_inetAdd null, so
        // write(buf) then returns false.
        if (ipByteList!=null && ipByteList.length==4) {
            try {
                m_inetAdd = InetAddress.getByAddress(ipByteList);
            } catch(UnknownHostException uhex) {
                Logger.w(m_className, "UDPConnectClientClass, UnknownHostException uhex: " + uhex.toString());
            }
        } else if (ipByteList==null) {
            Logger.w(m_className, "UDPConnectClientClass, ipByteList is null");
        } else {
            Logger.w(m_className, "UDPConnectClientClass, ipByteList.length!=4: " + ipByteList.length);
        }



        this.m_port = port;
        this.m_bind_port = bind_port;

        createDatagramSocket();
    }


    /**
     * This also runs from the base constructor through dynamic dispatch, before the subclass
     * constructor body.
     */
    protected void init(boolean bReadBlockingMode) {
        super.init(bReadBlockingMode);

        m_bind_port = 0;
    }


    private void createDatagramSocket() {
        try {
            if (m_bind_port<=0) {
                m_datagramSocket = new DatagramSocket();
            } else {
                m_datagramSocket = new DatagramSocket(m_bind_port);
            }
        } catch(SocketException socex) {
            Logger.w(m_className, "createDatagramSocket, SocketException socex: " + socex.toString());
            m_datagramSocket = null;
        }
    }


    /**
     * Sends to the stored peer, checking it here so that a missing address gets its own warning.
     */
    public boolean write(byte[] buf) {
        if (m_inetAdd==null) {
            Logger.w(m_className, "write, m_inetAdd is null");
            return false;
        }
        if (m_port<=0) {
            Logger.w(m_className, "write, m_port<=0: " + m_port);
            return false;
        }


        return write(m_inetAdd, m_port, buf);
    }
}
