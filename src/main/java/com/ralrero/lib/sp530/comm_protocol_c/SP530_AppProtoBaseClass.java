/*
 * Base class for per-channel protocol handlers. It keeps a map from unsigned channel number to TCP
 * context, derives a status bit set from a context's state and buffers, and offers state getters
 * and setters. read, write and createBlockingReadThread are placeholders for subclasses to
 * override, and connect and disconnect from the interface are left to subclasses. The _tcp_*
 * helpers forward to the TCPHelper singleton under a string key built from the channel number plus
 * one.
 */
package com.ralrero.lib.sp530.comm_protocol_c;

import com.ralrero.lib.Callback;
import com.ralrero.lib.Logger;
import com.ralrero.lib.sp530.constant.CommConstant;
import com.ralrero.lib.tcpip.TCPHelper;
import com.ralrero.lib.tcpip.data.Data_tcpip_v4;

import java.util.LinkedHashMap;

public abstract class SP530_AppProtoBaseClass  implements SP530_AppProtoBaseInterface {
    private static final String m_className = "SP530_AppProtoBaseClass";

    /**
     * Keyed by the channel byte read as unsigned (0-255), and insertion order is kept.
     */
    protected LinkedHashMap<Integer, T_TCP_ContextClass> m_sTcpContext;

    public SP530_AppProtoBaseClass() {
        initBase();
    }
    private void initBase() {
        m_sTcpContext = new LinkedHashMap<>();
    }
    protected T_TCP_ContextClass getTCPContextClass(byte a_ch){
        // Masking with 0xFF makes byte 0x80 look up key 128 rather than -128.
        int ch = a_ch & 0xFF;
        return m_sTcpContext.get(ch);
    }


    public SP530_AppProtoBlockingReadBaseThread createBlockingReadThread( byte a_proto_ch, Object obj, int max_readbyte_length, Callback<Object> cb_readNotify )
    {
        return null;
    }

    public byte get_status( byte a_ch ) {
        // Channels at or above K_MaxProtoCh report 0, without even the K_LinkExist bit.
        if( (a_ch & 0xFF) >= CommConstant.PROTO.K_MaxProtoCh ) return (0);
        byte status = CommConstant.K_LinkExist;

        T_TCP_ContextClass tcp_context = getTCPContextClass(a_ch);
        // A valid channel with no context reports only K_LinkExist.
        if( tcp_context == null ) return (status);

        // state: 0 disconnected, 1 connecting, 2 connected
        switch (tcp_context.m_state) {
            case 1 :
                status |= CommConstant.K_LinkPending;
                break;

            case 2 :
                // When connected, TxRdy is set while no send buffer is pending and RxRdy while a
                // receive buffer is held. For example, both buffers being null gives
                // Exist|OnLine|TxRdy.
                status |= CommConstant.K_LinkOnLine;
                if( tcp_context.p_txbuf == null ){
                    status |= CommConstant.K_LinkTxRdy;
                }
                if( tcp_context.p_rxbuf != null ){
                    status |= CommConstant.K_LinkRxRdy;
                }
                break;

            default :
                break;
        }

        return (status);
    }

    public boolean setStateDisconnected( byte a_ch ) {
        final byte status = 0;
        return setState(a_ch, status);
    }
    public boolean setStateConnected( byte a_ch ) {
        final byte status = 2;
        return setState(a_ch, status);
    }
    public boolean setStateConnecting( byte a_ch ) {
        final byte status = 1;
        return setState(a_ch, status);
    }
    public boolean isStateDisconnected( byte a_ch ) {
        final byte status = 0;
        return isState(a_ch, status);
    }
    public boolean isStateConnected( byte a_ch ) {
        final byte status = 2;
        return isState(a_ch, status);
    }
    public boolean isStateConnecting( byte a_ch ) {
        final byte status = 1;
        return isState(a_ch, status);
    }

    /**
     * Returns false when the channel has no context. A context is never created here.
     */
    protected boolean setState( byte a_ch, byte state ) {
        T_TCP_ContextClass tcp_context = getTCPContextClass(a_ch);
        if( tcp_context == null ) return false;
        tcp_context.m_state = state;
        return true;
    }
    protected boolean isState( byte a_ch, byte state ) {
        boolean flag = false;

        T_TCP_ContextClass tcp_context = getTCPContextClass(a_ch);
        if( tcp_context == null ) return false;
        flag = (tcp_context.m_state == state );

        return flag;
    }


    /**
     * The default returns null, so a subclass has to supply real reading.
     */
    public synchronized T_BUFClass read( byte a_proto_ch, int max_readbyte_length ) {
        Logger.w(m_className, "please implement read function");
        return null;
    }

    public synchronized boolean write( byte a_proto_ch, byte buf[] ) {
        Logger.w(m_className, "please implement write function");
        return false;
    }

    /**
     * Only the context map is emptied. The TCPHelper connections are closed separately through
     * _tcp_disconnectAll.
     */
    public void disconnectAll() {
        if( m_sTcpContext.size() > 0 ) {
            m_sTcpContext.clear();
        }
    }

    protected void _tcp_connect(int proto_ch, Data_tcpip_v4 dataTcpIp, Callback<Object> cb_finish ) {
        // The key is the channel plus one as a decimal string, so channel 0 becomes "1". Every
        // _tcp_* helper builds the key the same way, so they all address the same connection.
        String key = "" + ( proto_ch + 1 );
        TCPHelper instTCPHelper = TCPHelper.getInstance();
        instTCPHelper.tcp_connect( key, dataTcpIp, cb_finish );
    }

    protected void _tcp_disconnect( int proto_ch, Callback<Object> cb_finish ) {
        String key = "" + ( proto_ch + 1 );
        TCPHelper instTCPHelper = TCPHelper.getInstance();
        instTCPHelper.tcp_disconnect( key, cb_finish );
    }
    protected void _tcp_disconnectAll( ) {
        TCPHelper instTCPHelper = TCPHelper.getInstance();
        instTCPHelper.tcp_disconnectAll( );
    }


    protected T_BUFClass _tcp_read(int proto_ch, int max_readbyte_length ) {
        String key = "" + ( proto_ch + 1 );
        TCPHelper instTCPHelper = TCPHelper.getInstance();
        T_BUFClass rxbuf = instTCPHelper.tcp_read( key, max_readbyte_length );
        return rxbuf;
    }

    protected boolean _tcp_write(int proto_ch, byte buf[] ) {
        String key = "" + ( proto_ch + 1 );
        TCPHelper instTCPHelper = TCPHelper.getInstance();
        boolean bRet = instTCPHelper.tcp_write( key, buf );
        return bRet;
    }
}
