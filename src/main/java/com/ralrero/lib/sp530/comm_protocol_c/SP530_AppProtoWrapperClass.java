/*
 * Routes per-channel connect, status, read, alert and disconnect requests to one of three protocol
 * handlers (TCP, UDP or local), chosen by the protocol code stored for each channel in d_proto.
 * proto_connect records that code and marks the channel pending. In blocking mode it then either
 * marks the handler connected directly (bypass) or starts an asynchronous connect whose callback
 * creates a blocking read thread for the channel. proto_read drains that thread, and a thread that
 * is cancelled with no data left makes it disconnect the channel. The d_status, d_pending and
 * d_alert arrays form a handshake in which proto_get_alert reports a change and proto_clear_alert
 * acknowledges it. A wakeup object, if set, is notified on connect, on disconnect and from the
 * connect and read callbacks.
 */
package com.ralrero.lib.sp530.comm_protocol_c;

import android.content.Context;
import android.content.Intent;

import com.ralrero.lib.ByteHexHelper;
import com.ralrero.lib.Callback;
import com.ralrero.lib.Logger;
import com.ralrero.lib.sp530.constant.CommConstant;
import com.ralrero.lib.tcpip.data.Data_tcpip_v4;

import java.util.List;

public class SP530_AppProtoWrapperClass {

    /**
     * Every step that connects through a handler or starts, reads or frees blocking read threads
     * is gated on this flag; with it false, proto_connect stops after filling the TCP context, and
     * proto_read takes no data from a thread.
     */
    public static final boolean FLAG_BLOCKING_MODE = true;

    private static final String m_className = "SP530_AppProtoWrapperClass";

    /**
     * getProtocolClassInstance picks among these three handlers by the channel's d_proto code.
     */
    public SP530_AppProtoTcpClass m_instAppTcpClass = new SP530_AppProtoTcpClass();
    public SP530_AppProtoUdpClass m_instAppUdpClass = new SP530_AppProtoUdpClass();
    public SP530_AppProtoLocalClass m_instAppLocalClass = new SP530_AppProtoLocalClass();

    /**
     * Indexed by protocol channel; when an entry is true, proto_connect marks the handler
     * connected without calling connect and starts no read thread.
     */
    public boolean[] m_bBypassTCPHostConnectionList;

    /**
     * proto_connect refuses non-local connects unless this equals 1, and proto_get_alert treats
     * any other value as offline for non-local channels.
     */
    private byte d_net_status;

    /**
     * Link status bits last acknowledged through proto_clear_alert; proto_get_alert compares the
     * caller's status against this.
     */
    public byte[] d_status;
    /**
     * Set by connect and by a pending disconnect; while set, proto_get_alert returns 2, and one
     * proto_clear_alert call clears it.
     */
    public boolean[] d_pending;
    /**
     * Set by a pending disconnect so that proto_get_alert still reports changes when the network
     * status is not 1.
     */
    public boolean[] d_alert;
    /**
     * Holds the unsigned value of b_proto, so a b_proto of -1 is stored as 255.
     */
    public int[] d_proto; // 0: TCP, 1: UDP, 255: local

    /**
     * Only the K_LinkOnLine bit is used: set when a local channel connects, zeroed when it
     * disconnects, read by local_get_status.
     */
    public byte[] d_local_status;
    /**
     * Write queue for the local channel, supplied by the caller; an empty list means the local
     * channel is ready to transmit.
     */
    private List<byte[]> p_local_buf;

    /**
     * Four-byte address compared in isLocalProtocolIPAddress; connections to it go to the local
     * handler.
     */
    private byte[] m_localProtocolIPAddressByteArray;


    /**
     * -1 while no local channel is connected, otherwise the channel index set by proto_connect.
     */
    public int m_idxLocalProtoChannel;


    /**
     * The arrays must be allocated before reset(), because reset and
     * resetBypassAllTCPHostConnectChannels write every index.
     */
    public SP530_AppProtoWrapperClass() {

        final int max_protoCh = getMaximumProtoChannelNumber();
        m_bBypassTCPHostConnectionList = new boolean[max_protoCh];

        d_status = new byte[max_protoCh];
        d_pending = new boolean[max_protoCh];
        d_alert = new boolean[max_protoCh];
        d_proto = new int[max_protoCh];

        d_local_status = new byte[max_protoCh];

        // reset() does not touch this array, so read threads survive a reset until free() or a
        // disconnect cancels them.
        m_blockReadThreads = new SP530_AppProtoBlockingReadBaseThread[max_protoCh];

        reset();
    }


    public void proto_set_net_status(byte a_status) {
        d_net_status = a_status;
    }


    public byte proto_get_net_status() {
        return d_net_status;
    }

    /**
     * Monitor notified by wakeupParent; reset() clears it, so setWakeupObject must be called again
     * after any reset.
     */
    private Object m_pWakeupObj;

    public void setWakeupObject(Object obj) {
        m_pWakeupObj = obj;
    }


    public byte[] getLocalProtocolIPAddressByteArray() {
        return m_localProtocolIPAddressByteArray;
    }


    public void setLocalProtocolIPAddress(final byte[] ipAddressByteArray) {
        if (ipAddressByteArray == null) {
            Logger.w(m_className, "setLocalProtocolIPAddress, ipAddressByteArray is null");
            return;
        }

        // A longer array is logged and then truncated to its first four bytes.
        final int byteArrayLen = 4;
        if (ipAddressByteArray.length != byteArrayLen) {
            Logger.w(m_className, "setLocalProtocolIPAddress, ipAddressByteArray.length(" + ipAddressByteArray.length + ")!=4");
        }

        m_localProtocolIPAddressByteArray = new byte[byteArrayLen];
        System.arraycopy(ipAddressByteArray, 0, m_localProtocolIPAddressByteArray, 0, byteArrayLen);
    }


    /**
     * Returns true only for a four-byte array equal element by element to the stored address; null
     * or wrong-length input logs a warning and returns false.
     */
    public boolean isLocalProtocolIPAddress(byte[] ipByteArray) {
        final String fnName = "isLocalProtocolIPAddress";

        boolean bLocal = false;

        if (ipByteArray == null) {
            Logger.w(m_className, fnName + ", ipByteArray is null");
            return bLocal;
        }

        if (ipByteArray.length != 4) {
            Logger.w(m_className, fnName + ", ipByteArray.length(" + ipByteArray.length + ")!=4");
            return bLocal;
        }

        boolean flag = true;
        for (int i = 0; i < ipByteArray.length; i++) {
            if (ipByteArray[i] != m_localProtocolIPAddressByteArray[i]) {
                flag = false;
                break;
            }
        }
        bLocal = flag;

        return bLocal;
    }


    /**
     * The same count as CommConstant.PROTO.K_MaxProtoCh, which several methods use directly.
     */
    public int getMaximumProtoChannelNumber() {
        return CommConstant.PROTO.K_MaxProtoCh;
    }

    /**
     * Clears all per-channel state, the network status, the local channel index, the local buffer
     * reference, the wakeup object and every bypass flag; the handlers and read threads are left
     * as they are.
     */
    public void reset() {

        int i;

        for (i = 0; i < d_status.length; i++) {
            d_status[i] = 0;
        }

        for (i = 0; i < d_pending.length; i++) {
            d_pending[i] = false;
        }

        for (i = 0; i < d_alert.length; i++) {
            d_alert[i] = false;
        }

        for (i = 0; i < d_proto.length; i++) {
            d_proto[i] = 0;
        }

        d_net_status = 0;

        m_idxLocalProtoChannel = -1;

        for (i = 0; i < d_local_status.length; i++) {
            d_local_status[i] = 0;
        }

        p_local_buf = null;

        m_pWakeupObj = null;

        resetBypassAllTCPHostConnectChannels();
    }


    /**
     * Masking makes byte -1 channel 255, which the range checks then reject; only status and
     * pending are cleared, while alert, protocol code and local status stay.
     */
    public void reset_proto_channel(final byte a_proto_ch) {
        final int proto_ch = (a_proto_ch & 0x00FF);

        if (d_status == null) {
            Logger.w(m_className, "reset_channel, m_dStatus is NULL");
        } else if (proto_ch >= d_status.length) {
            Logger.w(m_className, "reset_channel, proto_ch>=m_dStatus.length");
        } else {
            d_status[proto_ch] = 0;
            Logger.i(m_className, "reset_channel, proto_ch: " + proto_ch + ", d_status: " + (d_status[proto_ch] & 0x00FF));
        }

        if (d_pending == null) {
            Logger.w(m_className, "reset_channel, d_pending is NULL");
        } else if (proto_ch >= d_pending.length) {
            Logger.w(m_className, "reset_channel, proto_ch>=d_pending.length");
        } else {
            d_pending[proto_ch] = false;
            Logger.i(m_className, "reset_channel, proto_ch: " + proto_ch + ", d_pending=false");
        }
    }


    public void resetBypassAllTCPHostConnectChannels() {
        final int max_protoCh = getMaximumProtoChannelNumber();
        int proto_ch;

        for (proto_ch = 0; proto_ch < max_protoCh; proto_ch++) {
            m_bBypassTCPHostConnectionList[proto_ch] = false;
        }
    }


    /**
     * MCP channels count from 1, so MCP channel 1 maps to protocol channel 0, and MCP channel 0
     * gives -1, which is rejected.
     */
    public void setBypassTCPHostConnectionChannel(final byte a_mcp_ch, final boolean flag) {

        final int mcp_ch = (a_mcp_ch & 0x00FF);
        final int proto_ch = (mcp_ch - 1);

        if (proto_ch < 0) {
            Logger.w(m_className, "setBypassTCPHostConnectionChannel, proto_ch(" + proto_ch + ")<0");
            return;
        }

        m_bBypassTCPHostConnectionList[proto_ch] = flag;
    }


    /**
     * Always resets the context held by the TCP handler, whatever protocol the channel currently
     * uses.
     */
    public void reset_protoContext(final byte a_proto_ch) {
        T_TCP_ContextClass pTcpContext = m_instAppTcpClass.getTCPContextClass(a_proto_ch);

        if (pTcpContext != null) {
            pTcpContext.reset();
        }
    }


    public void reload_allTcpContext() {
        m_instAppTcpClass.reload_allTcpContext();
        m_instAppUdpClass.reload_allTcpContext();
        m_instAppLocalClass.reload_allTcpContext();
    }


    public boolean isLocalProtocolChannel(final byte a_proto_ch) {
        boolean bRet = false;

        final int proto_ch = (a_proto_ch & 0x00FF);

        if (d_proto[proto_ch] == 255) {
            bRet = true;
        }

        return bRet;
    }


    /**
     * K_ProtoTcp selects the TCP handler, K_ProtoUdp the UDP handler and 255 the local handler;
     * any other code, or a channel past the array, yields null.
     */
    public SP530_AppProtoBaseClass getProtocolClassInstance(final byte a_proto_ch) {
        final String fnName = "getProtocolClassInstance";

        SP530_AppProtoBaseClass inst = null;

        final int proto_ch = (a_proto_ch & 0x00FF);
        if (proto_ch >= d_proto.length) {
            Logger.w(m_className, fnName + ", a_proto_ch(" + a_proto_ch + ")>=d_proto.length(" + d_proto.length + ")");
            return inst;
        }

        switch (d_proto[proto_ch]) {
            case CommConstant.PROTO.K_ProtoTcp: {
                inst = m_instAppTcpClass;
                break;
            }

            case CommConstant.PROTO.K_ProtoUdp: {
                inst = m_instAppUdpClass;
                break;
            }

            case 255: {
                inst = m_instAppLocalClass;
                break;
            }

            default: {
                break;
            }
        }
        return inst;
    }


    private void freeBlockingReadThread(final byte a_proto_ch) {
        final int proto_ch = a_proto_ch;
        freeBlockingReadThread(proto_ch);
    }

    /**
     * Cancels and clears the stored read thread for the channel; nothing happens when none is
     * stored.
     */
    private void freeBlockingReadThread(final int proto_ch) {
        final String fnName = "freeBlockingReadThread";

        SP530_AppProtoBlockingReadBaseThread old_t = m_blockReadThreads[proto_ch];
        if (old_t != null) {
            Logger.i(m_className, fnName + ", proto_ch: " + proto_ch + ", cancel old readThread");
            old_t.cancel();
            m_blockReadThreads[proto_ch] = null;
        }
    }

    /**
     * Cancels any earlier thread before storing the new one, so at most one read thread is kept
     * per channel; a null t just empties the slot.
     */
    private void setBlockingReadThread(final byte a_proto_ch, SP530_AppProtoBlockingReadBaseThread t) {
        final int proto_ch = a_proto_ch;

        final String fnName = "setBlockingReadThread";
        Logger.i(m_className, fnName + ", proto_ch: " + proto_ch);

        freeBlockingReadThread(proto_ch);
        m_blockReadThreads[proto_ch] = t;
    }


    /**
     * The limit is capped at K_MaxProtoCh; for example, a_max_ch 0 checks no channel and returns
     * false.
     */
    public boolean proto_is_pending(int a_max_ch) {

        int ch;
        if (a_max_ch > CommConstant.PROTO.K_MaxProtoCh) {
            a_max_ch = CommConstant.PROTO.K_MaxProtoCh;
        }

        for (ch = 0; ch < a_max_ch; ch++) {
            if (d_pending[ch]) {
                return true;
            }
        }

        return false;
    }


    /**
     * notifyAll needs the object's monitor, hence the synchronized block; without a wakeup object
     * this does nothing.
     */
    private void wakeupParent() {
        if (m_pWakeupObj != null) {
            synchronized (m_pWakeupObj) {
                m_pWakeupObj.notifyAll();
            }
        }
    }

    public void proto_connect(final Context context, final byte a_proto_ch, Data_tcpip_v4 dataTcpIp, boolean bLocalChannelUseSSL) {

        wakeupParent();

        final String fnName = "proto_connect";
        Logger.i(m_className, fnName + " FLAG_BLOCKING_MODE: " + FLAG_BLOCKING_MODE);

        if (dataTcpIp == null) {
            Logger.w(m_className, fnName + " dataTcpIp is null");
            return;
        }

        // Unsigned codes of 2 or more are treated as a pending disconnect, so only 0 and 1 pass;
        // the local code -1 is assigned below from the address match, never taken from the caller.
        if ((dataTcpIp.b_proto & 0xFF) >= 2) {
            proto_disconnect(context, a_proto_ch, true);
            return;
        }

        final int proto_ch = (a_proto_ch & 0x00FF);

        boolean bLocalProtoChannel = isLocalProtocolIPAddress(dataTcpIp.m_ipByteList);

        if (bLocalProtoChannel) {
            // local protocol (0xFF)
            dataTcpIp.b_proto = -1;
        }

        // Non-local connections need network status 1; otherwise the channel is disconnected with
        // pending set, so the caller sees an alert.
        if (dataTcpIp.b_proto != -1) {

            if (d_net_status != 1) {
                proto_disconnect(context, a_proto_ch, true);
                return;
            }
        }

        // Switching protocol on a channel first disconnects the old handler, without pending, so
        // its read thread and state are released before d_proto is overwritten.
        if (d_proto[proto_ch] != (dataTcpIp.b_proto & 0xFF)) {
            proto_disconnect(context, a_proto_ch, false);
        }

        d_proto[proto_ch] = ((int) dataTcpIp.b_proto & 0x00FF);
        // The channel now reads as pending, and proto_get_alert returns 2 until proto_clear_alert
        // clears the flag.
        d_status[proto_ch] = CommConstant.K_LinkPending;
        d_pending[proto_ch] = true;

        final SP530_AppProtoBaseClass instProtocol;
        if (bLocalProtoChannel) {
            instProtocol = m_instAppLocalClass;
        } else {
            instProtocol = getProtocolClassInstance(a_proto_ch);
        }

        if (instProtocol == null) {
            Logger.w(m_className, fnName + " instProtocol is null");
            return;
        }

        T_TCP_ContextClass tcpContext = instProtocol.getTCPContextClass(a_proto_ch);
        if (tcpContext == null) {
            Logger.w(m_className, fnName + " T_TCP_ContextClass tcpContext is null");
            return;
        }

        // SSL stays off except on the local channel, which takes the caller's flag.
        tcpContext.m_dataTcpIp = dataTcpIp;
        tcpContext.m_bUseSSL = false; // set default: don't use SSL


        if (bLocalProtoChannel) {
            // The local link counts as online at once, before any handler state changes.
            d_local_status[proto_ch] = CommConstant.K_LinkOnLine;

            m_idxLocalProtoChannel = proto_ch;
            Logger.i(m_className, "proto_connect set idxLocalProtoChannel: " + m_idxLocalProtoChannel);

            tcpContext.m_bUseSSL = bLocalChannelUseSSL;
        }

        if (FLAG_BLOCKING_MODE) {
            // bypass host connection
            if (m_bBypassTCPHostConnectionList[proto_ch]) {
                instProtocol.setStateConnected(a_proto_ch);

                Logger.i(m_className, "proto_connect set proto_ch: " + proto_ch + " (Bypass) connected");

            } else {
                // host connect
                instProtocol.setStateConnecting(a_proto_ch);

                Logger.i(m_className, "proto_connect set proto_ch: " + proto_ch + " connecting, local proto channel: " + bLocalProtoChannel + ", SSL: " + tcpContext.m_bUseSSL);

                // Runs after the connect attempt; if the handler reports connected and supplies a
                // non-null parameter, it creates a read thread, starts it and stores it, replacing
                // any earlier one.
                Callback<Object> cb = new Callback<Object>() {
                    @Override
                    public Void call() throws Exception {
                        wakeupParent();

                        boolean bConnected = instProtocol.isStateConnected(a_proto_ch);

                        if (bConnected) {
                            Object obj = getParameter();
                            if (obj == null) {
                                Logger.w(m_className, "proto_connect callback, getParameter is null");
                                return null;
                            }

                            Callback<Object> cb_readNotify = new Callback<Object>() {
                                @Override
                                public Void call() throws Exception {
                                    wakeupParent();
                                    return null;
                                }
                            };

                            // Each blocking read is capped at the protocol MTU.
                            final int max_readbyte_length = CommConstant.PROTO.K_PROTO_MTU;
                            SP530_AppProtoBlockingReadBaseThread t = instProtocol.createBlockingReadThread(a_proto_ch, obj, max_readbyte_length, cb_readNotify);
                            if (t != null) {
                                t.start();
                            }
                            // Called even when t is null, which cancels and clears any previous
                            // thread for the channel.
                            setBlockingReadThread(a_proto_ch, t);
                        }

                        return null;
                    }
                };

                // A false return means the connect was not started, so the handler is set back to
                // disconnected while d_pending stays true.
                boolean bRunConnect = instProtocol.connect(a_proto_ch, true, cb);
                if (bRunConnect == false) {
                    instProtocol.setStateDisconnected(a_proto_ch);
                }
            }
        }
    }


    /**
     * A channel out of range, or whose code maps to no handler, reports status 0; local channels
     * are answered from d_local_status instead of the handler.
     */
    public synchronized byte proto_get_status(final byte a_proto_ch) {

        if ((a_proto_ch & 0x00FF) >= CommConstant.PROTO.K_MaxProtoCh) {
            return 0;
        }

        SP530_AppProtoBaseClass instProtocol = getProtocolClassInstance(a_proto_ch);
        if (instProtocol == null) {
            Logger.w(m_className, "proto_get_status, SP530_AppProtoBaseClass instance is null");
            return 0;
        }

        byte status;

        if (instProtocol instanceof SP530_AppProtoLocalClass) {
            status = local_get_status(a_proto_ch);
        } else {
            status = instProtocol.get_status(a_proto_ch);
        }

        return status;
    }


    /**
     * Starts from K_LinkExist; an online local channel also gets OnLine and RxRdy, and TxRdy only
     * when the write queue is empty. For example, online with two queued writes gives
     * Exist|OnLine|RxRdy without TxRdy.
     */
    public byte local_get_status(final byte a_proto_ch) {

        final int proto_ch = (a_proto_ch & 0x00FF);

        if (proto_ch >= CommConstant.PROTO.K_MaxProtoCh) {
            return 0;
        }

        byte status = CommConstant.K_LinkExist;

        if ((d_local_status[a_proto_ch] & CommConstant.K_LinkOnLine) != 0) {
            status |= CommConstant.K_LinkOnLine;

            if (p_local_buf == null) {
                Logger.w(m_className, "proto_get_status, p_local_buf should not be null");
            } else {
                // The size is read under the list's own monitor.
                synchronized (p_local_buf) {
                    if (p_local_buf.size() == 0) {
                        status |= CommConstant.K_LinkTxRdy;
                    }
                }
            }

            status |= CommConstant.K_LinkRxRdy;
        }

        return status;
    }


    private SP530_AppProtoBlockingReadBaseThread[] m_blockReadThreads;


    public T_BUFClass proto_read(final byte a_proto_ch) {

        final String fnName = "proto_read";

        SP530_AppProtoBaseClass instProto = getProtocolClassInstance(a_proto_ch);
        if (instProto == null) {
            Logger.w(m_className, fnName + " SP530_AppProtoBaseClass instance is null");
            return null;
        }


        int proto_ch = (a_proto_ch & 0x00FF);
        int maxCh = CommConstant.PROTO.K_MaxProtoCh;
        if (proto_ch >= maxCh) {
            return null;
        }

        T_BUFClass buf = null;

        if (FLAG_BLOCKING_MODE) {

            SP530_AppProtoBlockingReadBaseThread readThreadInst = m_blockReadThreads[proto_ch];
            if (readThreadInst != null) {

                boolean bCancel = readThreadInst.isCancel();
                boolean bReadDataExist = readThreadInst.isReadDataExist();

                // A cancelled thread that still holds data is drained first; disconnect happens
                // only once it is cancelled and empty.
                boolean bDisconnect = ((bCancel == true && bReadDataExist == false) ? true : false);
                if (bDisconnect) {
                    Logger.w(m_className, fnName + " proto_ch: " + proto_ch + ", readThreadInst bDisconnect is true");

                    boolean a_pending = false;
                    // A null context means no local-disconnect broadcast is sent from here.
                    proto_disconnect(null, a_proto_ch, a_pending);
                } else {
                    buf = readThreadInst.read();
                }
            }

        }


        /************************************************************/
        /* pack header 		                                        */
        /************************************************************/
        if (instProto instanceof SP530_AppProtoUdpClass) {
            SP530_AppProtoUdpClass instUdp = (SP530_AppProtoUdpClass) instProto;
            // UDP handlers get the buffer even when it is null and may return a different buffer
            // with their header.
            buf = instUdp.pack_header(a_proto_ch, buf);
        }


        if (buf != null) {

            try {
                ByteHexHelper instByteHexHelper = ByteHexHelper.getInstance();
                // Logs at most the first eight bytes; a formatting exception is only logged, so
                // the buffer is still returned.
                String strHex = instByteHexHelper.bytesArrayToHexString(buf.s_buf, buf.d_offset, (buf.d_len > 8) ? 8 : buf.d_len);
                Logger.i(m_className, fnName + " a_proto_ch: " + a_proto_ch + ", len: " + buf.d_len + ", strHex: " + strHex);
            } catch (Exception ex) {
                Logger.w(m_className, "ex: " + ex.toString());
            }
        }

        return buf;
    }


    /**
     * Returns 0xFF for no change, 2 while pending, 0 for a change to online and 1 for a change to
     * offline. For example, with pending clear, d_status 0 and a_status K_LinkOnLine, the result
     * is 0.
     */
    public byte proto_get_alert(final byte a_proto_ch, final byte a_status) {
        byte retcode = (byte) 0xFF;

        int proto_ch = (a_proto_ch & 0x00FF);

        if ((a_proto_ch & 0x00FF) >= CommConstant.PROTO.K_MaxProtoCh) {
            return retcode;
        }

        // For non-local channels while the network is not up, changes are reported only if a
        // pending disconnect set d_alert.
        if ((this.d_net_status != 1) && (d_proto[proto_ch] != 255)) {
            if (!d_alert[proto_ch]) {
                return retcode;
            }
        }

        if (!d_pending[proto_ch]) {
            if (a_status == d_status[proto_ch]) {
                return retcode;
            }

            if ((a_status & CommConstant.K_LinkPending) != 0) {
                return retcode;
            }

            if ((a_status & CommConstant.K_LinkOnLine) != 0) {
                retcode = 0;
            } else {
                retcode = 1;
            }

        } else {
            retcode = 2;
        }

        return retcode;
    }


    /**
     * When pending is set, one call only clears it; the next call stores a_status and clears the
     * alert, so two calls are needed after a connect or pending disconnect.
     */
    public void proto_clear_alert(final byte a_proto_ch, final byte a_status) {

        int proto_ch = (a_proto_ch & 0x00FF);

        if ((a_proto_ch & 0x00FF) >= CommConstant.PROTO.K_MaxProtoCh) {
            return;
        }

        if (!d_pending[proto_ch]) {
            d_status[proto_ch] = a_status;
            d_alert[proto_ch] = false;
        } else {
            d_pending[proto_ch] = false;
        }
    }


    public void proto_disconnect_local(final Context context) {

        // The log tag says restart, but each local channel is disconnected without pending.
        final String fnName = "proto_restart_local";
        for (int proto_ch = 0; proto_ch < CommConstant.PROTO.K_MaxProtoCh; proto_ch++) {
            if (d_proto[proto_ch] == 255) {
                Logger.i(m_className, fnName + ", proto_ch: " + proto_ch);

                final byte a_proto_ch = (byte) (proto_ch & 0x00FF);
                proto_disconnect(context, a_proto_ch, false);
            }
        }
    }


    public void proto_disconnect(final Context context, final byte a_proto_ch, final boolean a_pending) {

        wakeupParent();

        int proto_ch = (a_proto_ch & 0x00FF);

        SP530_AppProtoBaseClass instProtocol;
        instProtocol = getProtocolClassInstance(a_proto_ch);
        // A channel whose code maps to no handler returns here, leaving its state unchanged and
        // any read thread still running.
        if (instProtocol == null) {
            Logger.w(m_className, "proto_disconnect, instProtocol is null");
            return;
        }

        int maxProtoCh = CommConstant.PROTO.K_MaxProtoCh;
        if (proto_ch >= maxProtoCh) {
            return;
        }


        // Sets the pending bit, the pending flag and the alert so that the next proto_get_alert
        // returns 2.
        if (a_pending) {
            d_status[a_proto_ch] |= CommConstant.K_LinkPending;
            d_pending[a_proto_ch] = true;
            d_alert[a_proto_ch] = true;
        }

        switch (d_proto[a_proto_ch]) {
            case 255: {
                Logger.i(m_className, "proto_disconnect, K_ProtoLocal");

                // Local teardown clears the online bit, empties the write queue, resets the local
                // index and, given a context, broadcasts the local-disconnect action.
                d_local_status[proto_ch] = 0;

                if (p_local_buf != null) {
                    p_local_buf.clear();
                }
                m_idxLocalProtoChannel = -1;

                if (context != null) {
                    Intent intent = new Intent();
                    intent.setAction(SP530_AppMcpCHelper.ACTION_DISCONNECTED_LOCALCHANNEL);
                    context.sendBroadcast(intent);
                }
                break;
            }
            default: {
                break;
            }
        }

        if (FLAG_BLOCKING_MODE) {
            // The read thread is cancelled before the handler disconnects.
            freeBlockingReadThread(proto_ch);
        }

        instProtocol.disconnect(a_proto_ch);

        // Resets the code to 0, the same value reset() uses.
        d_proto[a_proto_ch] = 0;
    }


    /**
     * Disconnects each channel without pending, skipping local channels unless bDisconnectLocal is
     * true.
     */
    public void proto_disconnect_all(final Context context, boolean bDisconnectLocal) {
        for (int proto_ch = 0; proto_ch < CommConstant.PROTO.K_MaxProtoCh; proto_ch++) {

            if (!bDisconnectLocal && (d_proto[proto_ch] == 255)) {
                continue;
            }

            final byte a_proto_ch = (byte) (proto_ch & 0x00FF);
            proto_disconnect(context, a_proto_ch, false);
        }
    }


    /**
     * Returns false at the first non-local channel that is online or pending, leaving later
     * channels untouched; each idle channel checked before it has its status and pending cleared.
     */
    public boolean proto_are_offline() {
        final String fnName = "proto_are_offline";

        for (int proto_ch = 0; proto_ch < CommConstant.PROTO.K_MaxProtoCh; proto_ch++) {
            byte a_proto_ch = (byte) proto_ch;

            if (d_proto[proto_ch] != 255) {
                byte status = proto_get_status(a_proto_ch);

                status &= (CommConstant.K_LinkOnLine | CommConstant.K_LinkPending);

                if (status != 0) {
                    return false;
                }

                d_status[proto_ch] = 0;
                d_pending[proto_ch] = false;
            }
        }

        return true;
    }


    /**
     * The list is kept by reference, not copied, so later changes by the caller change the local
     * TX-ready status.
     */
    public void setLocalTcpChWriteDataBuffer(List<byte[]> tcpChWriteData) {
        p_local_buf = tcpChWriteData;
        Logger.i(m_className, "setLocalTcpChWriteDataBuffer, p_local_buf: " + (p_local_buf == null ? "null" : "set"));
    }


    /**
     * Cancels every stored read thread and disconnects all channels in each handler; the
     * per-channel arrays are not reset.
     */
    public void free() {
        final int maxProto = getMaximumProtoChannelNumber();
        for (int i = 0; i < maxProto; i++) {
            freeBlockingReadThread(i);
        }

        m_instAppTcpClass.disconnectAll();
        m_instAppUdpClass.disconnectAll();
        m_instAppLocalClass.disconnectAll();
    }
}
