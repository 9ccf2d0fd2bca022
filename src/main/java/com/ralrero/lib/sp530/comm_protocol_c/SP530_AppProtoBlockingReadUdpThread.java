/*
 * UDP reader that takes packets from the UDPConnectClientClass passed as obj. It copies each
 * packet's valid bytes into a queued T_BUFClass and then clears the packet's lock flag.
 */
package com.ralrero.lib.sp530.comm_protocol_c;

import com.ralrero.lib.Callback;
import com.ralrero.lib.Logger;
import com.ralrero.lib.udp.Data_DatagramPacket_lockable;
import com.ralrero.lib.udp.UDPConnectClientClass;

public class SP530_AppProtoBlockingReadUdpThread extends SP530_AppProtoBlockingReadBaseThread {
    private static final String m_threadName = "SP530_AppProtoBlockingReadUdpThread";

    private UDPConnectClientClass m_instUDPConnectClient;

    public SP530_AppProtoBlockingReadUdpThread(int proto_ch, Object obj, int max_readbyte_length, Callback<Object> cb_notify) {
        super(proto_ch, obj, max_readbyte_length, cb_notify);
        m_instUDPConnectClient = (UDPConnectClientClass)m_obj;
    }

    @Override
    protected void run_read_process() {
        Data_DatagramPacket_lockable datagramPacket_lockable = m_instUDPConnectClient.read(m_max_readbyte_length);
        // A null result does not cancel the thread, so the loop simply calls read again.
        if( datagramPacket_lockable != null &&  datagramPacket_lockable.m_datagramPacket != null ) {
            int len = datagramPacket_lockable.m_datagramPacket.getLength();
            // A zero or negative length stops the thread.
            if (len <= 0) {
                Logger.w(m_threadName, "udp_read, len(" + len + ")<=0");
                m_bCancel = true;
            } else {
                byte bufPtr[] = datagramPacket_lockable.m_datagramPacket.getData();
                T_BUFClass result = new T_BUFClass();
                // Only the first len bytes are copied, because getData returns the whole backing
                // array.
                result.add2tail_sbuf(bufPtr, 0, len);
                result.d_len += len;
                readDataObjectTriggered(result);
            }

            // release the packet buffer for reuse
            synchronized (datagramPacket_lockable) {
                // This runs after the bytes are copied, and also on the zero-length path.
                datagramPacket_lockable.m_bLock = false;
            }
        }
    }
}
