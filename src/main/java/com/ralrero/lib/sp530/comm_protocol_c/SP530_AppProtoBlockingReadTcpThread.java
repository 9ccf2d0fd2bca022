/*
 * TCP reader that reads from the socket input stream held in the Data_tcpip_v4 passed as obj. Each
 * read of up to the maximum length is wrapped in a T_BUFClass and queued, and a null read stops
 * the thread.
 */
package com.ralrero.lib.sp530.comm_protocol_c;

import com.ralrero.lib.Callback;
import com.ralrero.lib.IOStreamHelper;
import com.ralrero.lib.Logger;
import com.ralrero.lib.tcpip.data.Data_tcpip_v4;

import java.io.InputStream;

public class SP530_AppProtoBlockingReadTcpThread extends  SP530_AppProtoBlockingReadBaseThread{
    private static final String m_threadName = "SP530_AppProtoBlockingReadTcpThread";

    private IOStreamHelper m_instIOStreamHelper;
    private InputStream m_is;

    public SP530_AppProtoBlockingReadTcpThread(int proto_ch, Object obj, int max_readbyte_length, Callback<Object> cb_notify) {
        super(proto_ch, obj, max_readbyte_length, cb_notify);

        // obj has to be a Data_tcpip_v4, and the stream is fetched once here, at construction.
        Data_tcpip_v4 dataTcpipV4 = (Data_tcpip_v4)m_obj;
        m_is = dataTcpipV4.m_tcpipSocketClass.getInputStream();
        m_instIOStreamHelper = IOStreamHelper.getInstance();
    }

    @Override
    protected void run_read_process() {
        byte[] buf = m_instIOStreamHelper.readData_IOStreamMethod(m_is, m_max_readbyte_length);
        if( buf != null ) {
            T_BUFClass result = new T_BUFClass();
            result.add2tail_sbuf(buf);
            result.d_len += buf.length;
            readDataObjectTriggered(result);
        } else {
            String strMsg = "run_read_process, proto_ch "+ m_proto_ch + ", buf is null";
            Logger.w(m_threadName, strMsg);
            // A null read marks the thread cancelled, so the loop ends and the consumer is
            // notified.
            m_bCancel = true;
        }
    }
}
