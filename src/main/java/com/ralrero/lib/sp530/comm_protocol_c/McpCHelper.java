package com.ralrero.lib.sp530.comm_protocol_c;

import com.ralrero.lib.ByteHexHelper;
import com.ralrero.lib.Logger;
import com.ralrero.lib.sp530.constant.BufmanConstant;
import com.ralrero.lib.sp530.constant.BufmanEnum;
import com.ralrero.lib.sp530.constant.CommConstant;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helper of MCP<br>
 *
 * <pre>
 * About Multiplexing Transport Protocol(MCP)
 * support 8 channels at the same time.
 * support background thread switch between channels.
 * dynamic change of the priority of channels by 2 ways:
 *            (a) channel number
 *            (b) calculate the occurrence count of data written to a channel
 * support built-in delivery acknowledgement.
 * </pre>
 */
public class McpCHelper {
    private static final String m_className = "McpCHelper";

    /**
     * 255 ticks of 10 ms, 2550 ms. Both idle timers start at 0 and step by 10, so they land
     * exactly on this value, which the equality test in mcp_run_main_thread needs.
     */
    private static final long MAXIMUM_IDLE_TIME_INMS = 255l * 10l;

    private static final int SIZE_HDR = T_MCP_HDRClass.size();

    private static McpCHelper m_inst = null;

    /**
     * Forcing a new instance drops the reference without calling mcp_stop. Call freeInstance first
     * when the old one was started.
     */
    public static McpCHelper getInstance(boolean bForceNew) {
        if (bForceNew) {
            m_inst = null;
        }
        return getInstance();
    }

    public static McpCHelper getInstance() {
        if (m_inst == null) {
            m_inst = new McpCHelper();
        }

        return m_inst;
    }

    public static void freeInstance() {
        if (m_inst != null) {
            m_inst.mcp_stop();
            m_inst = null;
        }
    }

    private static int K_MCP_V24_RTR_VAL(int x) {
        // Puts the receive-space count into bits 2-3 of the v24 byte. The peer reads it back as
        // (v24 >> 2) & MCP_V24_RTR. Example: space 3 gives 12 (0x0C).
        int result = (byte) ((x) << 2);
        return result;
    }

    protected void _btaux_setIO(InputStream is, OutputStream os) {
        BtauxCHelper instBtauxCHelper = BtauxCHelper.getInstance();
        instBtauxCHelper.setIO(is, os);
    }

    protected int _btaux_start(InputStream is, OutputStream os, int a_protocol) {
        BtauxCHelper instBtauxCHelper = BtauxCHelper.getInstance();
        instBtauxCHelper.addWakeupObject(m_wakeup_inst.m_syncObj);
        return instBtauxCHelper.btaux_start(is, os, a_protocol);
    }

    protected void _btaux_stop() {
        BtauxCHelper instBtauxCHelper = BtauxCHelper.getInstance();
        instBtauxCHelper.btaux_stop();
    }

    protected byte _btaux_status() {
        BtauxCHelper instBtauxCHelper = BtauxCHelper.getInstance();
        byte status = instBtauxCHelper.btaux_get_status();
        return status;
    }

    protected boolean _btaux_ssend(T_BUFClass pbuf) {
        BtauxCHelper instBtauxCHelper = BtauxCHelper.getInstance();
        boolean bWrite = instBtauxCHelper.btaux_write(pbuf);
        if (bWrite == false) {
            Logger.w(m_className, "_btaux_ssend, bWrite is false, pbuf.len: " //
                    + (pbuf == null ? 0 : pbuf.d_len));
        }
        return bWrite;
    }

    protected T_BUFClass _btaux_sread() {
        BtauxCHelper instBtauxCHelper = BtauxCHelper.getInstance();
        T_BUFClass pbuf = instBtauxCHelper.btaux_read();
        return pbuf;
    }

    protected void _btaux_wakeup() {
        BtauxCHelper instBtauxCHelper = BtauxCHelper.getInstance();
        instBtauxCHelper.wakeup();
    }

    public McpCHelper() {
        init();
    }

    private void init() {
        m_wakeup_inst = new WakeupObjectClass();
        s_mcp_inst = new T_MCPClass();
        mapSMcpInst2Params();

        m_lastElapsedTimeInMs = System.currentTimeMillis();

        m_is = null;
        m_os = null;

        m_mcp_unpack_hdr = new T_MCP_HDRClass();
        m_mcp_pack_hdr = new T_MCP_HDRClass();
        m_mcp_send_ack_hdr = new T_MCP_HDRClass();
        m_mcp_send_ack_buf = Bufman.bufman_alloc();
    }

    public boolean addWakeupObject(Object obj) {
        return m_wakeup_inst.addWakeupObject(obj);
    }

    public boolean removeWakeupObject(Object obj) {
        return m_wakeup_inst.removeWakeupObject(obj);
    }

    public void removeAllWakeupObjects() {
        m_wakeup_inst.removeAllWakeupObjects();
    }

    /**
     * Alias the arrays of s_mcp_inst as fields of this helper.
     */
    private void mapSMcpInst2Params() {
        // These fields share the arrays of s_mcp_inst. If that object ever replaces an array
        // rather than clearing it, this must run again, or the helper works on stale arrays.
        p_mcp_txbuf = s_mcp_inst.p_txbuf;

        s_mcp_rxbufq = s_mcp_inst.s_rxbufq;

        b_mcp_seq = s_mcp_inst.b_seq;
        b_mcp_ack = s_mcp_inst.b_ack;
        b_mcp_v24 = s_mcp_inst.b_v24;
        b_mcp_pri = s_mcp_inst.b_pri;
        b_mcp_rtr = s_mcp_inst.b_rtr;
        b_mcp_status = s_mcp_inst.b_status;
    }

    private void reset() {
        Logger.v(m_className, "reset called");

        // The first reset after construction skips s_mcp_inst.reset() because the state is fresh.
        // Later resets also restart the elapsed-time base so the first tick does not count the
        // stopped gap.
        if (s_mcp_inst.m_bJustInit) {
            s_mcp_inst.m_bJustInit = false;
        } else {
            s_mcp_inst.reset();

            m_lastElapsedTimeInMs = System.currentTimeMillis();
        }

        // trigger to send ack immediately
        s_mcp_inst.b_rts_ack |= MCP_RTS_ACK;
    }

    public boolean reset_channel(byte mcp_ch_Byte) {
        int mcp_ch = (int) mcp_ch_Byte & 0x00ff;
        Logger.v(m_className, "reset_channel called, ch: " + mcp_ch);

        // b_max_ch is 0 until ch 0 syncs in mcp_recv_ack, so every reset fails before that.
        if (mcp_ch >= ((int) s_mcp_inst.b_max_ch & 0x00ff)) {
            Logger.w(m_className, "reset_channel, ch(" + mcp_ch + ")>=s_mcp_inst.b_max_ch(" + ((int) s_mcp_inst.b_max_ch & 0x00ff) + ")");
            return false;
        }

        mcp_flush(mcp_ch_Byte); // flush the ch buffer
        // trigger to send ack immediately
        s_mcp_inst.b_rts_ack |= MCP_RTS_ACK;

        return true;
    }

    /**
     * Get the maximum link connection count of MCP
     */
    public byte mcp_get_max_ch() {
        return s_mcp_inst.b_max_ch;
    }

    /**
     * Get the received buffer from the designated channel of MCP<br>
     * Returns null when the queue of the channel is empty.
     */
    private T_BUFClass mcp_get_rx(byte a_ch) {
        // Circular queue of MCP_RXBUF_SIZE (3) slots per channel. The head wraps to 0.
        int ch = (int) a_ch & 0x00ff;

        T_BUFQClass bufq = s_mcp_rxbufq[ch];
        if (bufq == null) {
            return null;
        }
        if (bufq.b_count == 0) {
            return null;
        }

        T_BUFClass buf = bufq.s_buf[bufq.b_head];
        bufq.b_count--;
        bufq.b_head++;
        if (bufq.b_head >= MCP_RXBUF_SIZE) {
            bufq.b_head = 0;
        }

        return buf;
    }

    /**
     * Put the received buffer to the designated channel of MCP.<br>
     * Returns false when the queue of the channel is full.
     */
    private boolean mcp_put_rx(T_BUFClass a_buf, byte a_ch) {
        int ch = (int) a_ch & 0x00ff;

        T_BUFQClass bufq = s_mcp_rxbufq[ch];
        // The tail wraps like the head. count, not head == tail, tells full from empty.
        if (bufq.b_count >= MCP_RXBUF_SIZE) {
            return false;
        }

        bufq.s_buf[bufq.b_tail] = a_buf;
        bufq.b_count++;
        bufq.b_tail++;
        if (bufq.b_tail >= MCP_RXBUF_SIZE) {
            bufq.b_tail = 0;
        }

        return true;
    }

    private int mcp_get_rxused(byte a_ch) {
        int ch = (int) a_ch & 0x00ff;
        T_BUFQClass bufq = s_mcp_rxbufq[ch];
        return bufq.b_count;
    }

    /**
     * 0 to 3 free slots, sent to the peer as the RTR value in each ACK.
     */
    private int mcp_get_rxspace(byte a_ch) {
        return MCP_RXBUF_SIZE - mcp_get_rxused(a_ch);
    }

    private void mcp_flush_rx(byte a_ch) {
        T_BUFClass pbuf;
        int ch = (int) a_ch & 0x00ff;

        while (true) {
            pbuf = mcp_get_rx(a_ch);
            if (pbuf == null) {
                break;
            }
            if (pbuf != null) {
                s_mcp_rxbufq[ch].reset();
            }
        }
    }

    /**
     * Status is overwritten with FLUSH alone, and v24 0 makes the channel not TX ready. seq and
     * ack each step by one with byte wraparound. A pending tx buffer is dropped unsent.
     * mcp_recv_ack ignores the channel until the next mcp_send_ack zeroes status, because RXRDY is
     * now clear.
     */
    private void mcp_flush(byte a_ch) {
        int ch = (int) a_ch & 0x00ff;
        b_mcp_status[ch] = MCP_STATUS_FLUSH;
        b_mcp_v24[ch] = 0;
        b_mcp_seq[ch]++;
        b_mcp_ack[ch]++;
        p_mcp_txbuf[ch] = null;
        mcp_flush_rx(a_ch);
    }

    private void mcp_run_ctrl_process() {
        // ACK requests an immediate send. PACK, set after a read, only counts the timer down once
        // per 10 ms tick.
        if ((s_mcp_inst.b_rts_ack & MCP_RTS_ACK & 0xff) > 0) {
            // trigger immediately
            s_mcp_inst.b_ack_timer = 0;
        } else if ((s_mcp_inst.b_rts_ack & MCP_RTS_PACK & 0xff) > 0) {
            if(s_mcp_inst.b_ack_timer > 0){
				s_mcp_inst.b_ack_timer--;
            }
        }
    }

    /**
     * Return whether a_ch can transmit data or not.
     */
    public synchronized boolean mcp_is_txrdy(byte a_ch) {
        return mcp_is_transceiverdy(a_ch, CommConstant.K_LinkTxRdy);
    }

    /**
     * Return whether a_ch has received data or not.
     */
    public synchronized boolean mcp_is_rxrdy(byte a_ch) {
        return mcp_is_transceiverdy(a_ch, CommConstant.K_LinkRxRdy);
    }

    private synchronized boolean mcp_is_transceiverdy(byte a_ch, byte key_link) {
        final byte option = 1;
        byte status = mcp_get_status(a_ch, option);

        byte valByte = (byte)(status & key_link);
        if ((valByte & 0xff) > 0) {
            return true;
        }
        else{
            return false;
        }
    }

    public synchronized byte mcp_get_status(byte a_ch) {
        byte a_option = 1;
        return mcp_get_status(a_ch, a_option);
    }

    /**
     * Option 1 only reports. Option 0 also marks a TX-ready channel ONLINE, though that call still
     * omits K_LinkOnLine. Option 2 flushes the channel. Any other value behaves like 1.
     */
    public synchronized byte mcp_get_status(byte a_ch, byte a_option) {
        int maxMcpCh = (int)s_mcp_inst.b_max_ch & 0x00ff;
        int ch = (int) a_ch & 0x00ff;
        byte status = _btaux_status();
        byte valByte;

        if ((status & CommConstant.K_LinkOnLine) == 0) {
            return 0;
        }

        // max_ch == 0 means status only: when _btaux_status() is set ONLINE and
        // max_ch is 0 still, the MCP status of ch(>0) is still false.
        if (ch >= maxMcpCh) {
            // Until ch 0 syncs, b_max_ch is 0. Ch 0 then reports only K_LinkExist, and other
            // channels report 0.
            return (a_ch == 0) ? CommConstant.K_LinkExist : 0; // only ch 0 is true
        }

        status = CommConstant.K_LinkExist;
        switch ((int)a_option & 0x00ff) {
        default:
            valByte = (byte)(b_mcp_v24[ch] & MCP_V24_TXRDY & 0xff);
            if (valByte == 0) {
                break;
            }

            valByte = (byte)(b_mcp_status[ch] & MCP_STATUS_ONLINE & 0xff);
            if (valByte == 0) {
                if( a_option==0 ) {
                    b_mcp_status[ch] |= MCP_STATUS_ONLINE;    
                }
                break;
            }

            status |= CommConstant.K_LinkOnLine;
            if (p_mcp_txbuf[ch] == null) {
                status |= CommConstant.K_LinkTxRdy;
                if ((b_mcp_status[a_ch] & MCP_STATUS_SENT) == 0) {
                    status |= CommConstant.K_LinkTxEmpty;
                }
            }

            if (mcp_get_rxused(a_ch) > 0) {
                status |= CommConstant.K_LinkRxRdy;
            }

            if ((b_mcp_status[a_ch] & MCP_STATUS_ERROR) != 0) {
                status |= CommConstant.K_LinkError;
            }
            break;

        case 2:
            // flush the channel and trigger to send ack immediately
            mcp_flush(a_ch);
            s_mcp_inst.b_rts_ack |= MCP_RTS_ACK;
            break;
        }
        return status;
    }

    /**
     * Read the Rx data from the designated channel. <br>
     * Returns null when no data is ready on the channel.
     */
    public synchronized T_BUFClass mcp_read(byte a_ch) {
        boolean bRxrdy = mcp_is_rxrdy(a_ch);

        if (bRxrdy == false) {
            return null;
        }

        T_BUFClass pbuf = mcp_get_rx(a_ch);

        if (pbuf != null) {
            // PACK requests an ACK that reports the freed receive slot to the peer.
            s_mcp_inst.b_rts_ack |= MCP_RTS_PACK;
        }

        return pbuf;
    }

    /**
     * Write data to transmit Tx queue. <br>
     * 1. the transmit data will be put into Tx queue before automatically
     * sending out. <br>
     * 2. the designated channel must be able to connect, that is, the state
     * mcp_is_txrdy(a_ch) is TRUE. <br>
     * 3. the transmit data length always is equal to 'a_pbuf.d_len' <br>
     * 4. the buffer is queued without copying its data.
     */
    public synchronized boolean mcp_write(T_BUFClass a_pbuf, byte a_ch) {
        // wakeup runs first, so the idle timers reset and the loop wakes even when the write is
        // refused.
        wakeup();

        boolean bTxrdy = mcp_is_txrdy(a_ch);
        if (bTxrdy == false) {
            return false;
        }

        int ch = (int) a_ch & 0x00ff;
        // The buffer is queued without a copy. Only one buffer per channel can wait, because TX
        // ready requires this slot to be null.
        p_mcp_txbuf[ch] = a_pbuf;
        // Ch 0 starts at top priority (0). Other channels start at 255 (lowest) and age down while
        // waiting.
        b_mcp_pri[ch] = (a_ch != 0) ? (byte) -1 : (byte) 0;

        return true;
    }

    public synchronized void wakeup() {
        // Zeroing both idle timers keeps the loop from entering its untimed wait, and notifyAll
        // ends a wait already in progress.
        synchronized (s_mcp_inst) {
            s_mcp_inst.b_nodata_tx_tmr = 0;
            s_mcp_inst.b_nodata_rx_tmr = 0;
        }

        synchronized (m_wakeup_inst.m_syncObj) {
            m_wakeup_inst.m_syncObj.notifyAll();
        }

        _btaux_wakeup();
    }

    public void setIO(InputStream is, OutputStream os) {
        m_is = is;
        m_os = os;
        _btaux_setIO(m_is, m_os);
    }

    protected void btaux_setIO() {
        _btaux_setIO(m_is, m_os);
    }

    protected int btaux_start(int a_protocol) {
        InputStream is = m_is;
        OutputStream os = m_os;
        int retcode = _btaux_start(is, os, a_protocol);
        return retcode;
    }

    public int mcp_start(InputStream is, OutputStream os) {
        int a_protocol = 1;
        return mcp_start(is, os, a_protocol);
    }

    public int mcp_start(InputStream is, OutputStream os, int a_protocol) {
        setIO(is, os);

        int iRet = mcp_start_baseCommon(a_protocol);
        return iRet;
    }

    /**
     * Always returns 0. Any running worker is cancelled before the state reset, then btaux and a
     * new worker start in that order.
     */
    protected int mcp_start_baseCommon(int a_protocol) {
        // OUTPUT:
        // RET retVal => 0: success
        // != 0: fail

        if (m_workerThread != null) {
            safeCancelThread();
        }

        reset();
        btaux_start(a_protocol);

        m_status = CommCHelper.STATUS_EVENTS.EVENT_UNKOWN;
        m_workerThread = new McpCThread();
        m_workerThread.start();

        int retVal = 0; // success
        return retVal;
    }

    public void mcp_stop() {
        Logger.v(m_className, "mcp_stop called");

        safeCancelThread();

        _btaux_stop();
    }

    protected long mcp_get_elapsed_time() {
        long currentTimeInMs = System.currentTimeMillis();

        long lDiff = 0;
        if (m_lastElapsedTimeInMs > -1) {
            lDiff = currentTimeInMs - m_lastElapsedTimeInMs;
        }
        m_lastElapsedTimeInMs = currentTimeInMs;

        return lDiff;
    }

    protected long mcp_get_elapsed_time_in10Ms() {
        long lDiff = (long) (Math.floor(((double) mcp_get_elapsed_time() / 10)));
        return lDiff;
    }

    protected synchronized boolean mcp_send_ack() {
        int iLen;
        T_MCP_HDRClass hdr = m_mcp_send_ack_hdr;
        byte v24 = 0;

        // wait ACK interval
        if (s_mcp_inst.b_ack_timer > 0) { // check if in interval of 2 ACK
            return false;
        }

        T_BUFClass pbuf = m_mcp_send_ack_buf;
        if (pbuf == null) {
            Logger.w(m_className, "mcp_send_ack, pbuf is NULL");
            return false;
        } else {
            pbuf.reset();
        }

        int int_max_ch; // local max channel
        if ((b_mcp_v24[0] & MCP_V24_TXRDY & 0xff) > 0) {
            // mcp is synced on V24: add ch number to pack map in the ack
            int_max_ch = (int)s_mcp_inst.b_max_ch & 0x00ff;
        } else { // mcp is not synced on V24
            int_max_ch = MCP_CH; // all ch
        }

        // Before ch 0 is V24-synced, all 8 channels are reported. Example: 8 * 3 = 24 payload
        // bytes, so d_len is SIZE_HDR + 24.
        iLen = int_max_ch * 3; // 3 bytes per channel
        hdr.set_lengthInfo(iLen);
        hdr.b_seq = 0;
        hdr.b_ch = (byte) 0xff; // system ch
        int count = 0;
        pbuf.buf_top_setByteAt(count, hdr.w_len[0]);
        count++;
        pbuf.buf_top_setByteAt(count, hdr.w_len[1]);
        count++;
        pbuf.buf_top_setByteAt(count, hdr.b_seq);
        count++;
        pbuf.buf_top_setByteAt(count, hdr.b_ch);
        count++;

        for (int ch = 0; ch < int_max_ch; ch++) {
            byte a_ch = (byte) ((ch) & 0x00ff);
            v24 = 0;

            // Per channel: bit0 RXRDY, bit1 TXRDY, bits 2-3 free rx slots, then seq and ack.
            if ((b_mcp_v24[ch] & MCP_V24_RXRDY) != 0) {
                v24 |= MCP_V24_RXRDY;
                if ((b_mcp_v24[ch] & MCP_V24_TXRDY) != 0) {
                    v24 |= MCP_V24_TXRDY;

                    int iRxspace = mcp_get_rxspace(a_ch);
                    v24 |= K_MCP_V24_RTR_VAL(iRxspace);
                }
            } else {
                // Clearing status here is also what ends the FLUSH state set by mcp_flush.
                b_mcp_status[ch] = 0; // v24 line down-->force reset status
            }

            pbuf.buf_top_setByteAt(count, v24);
            count++;
            pbuf.buf_top_setByteAt(count, b_mcp_seq[ch]);
            count++;
            pbuf.buf_top_setByteAt(count, b_mcp_ack[ch]);
            count++;
        }
        pbuf.d_len = T_MCP_HDRClass.size() + hdr.get_lengthInfo();

        boolean bWrite = _btaux_ssend(pbuf);
        if (bWrite == false) {
            pbuf = null;
            return false;
        }

        // At least 510 ticks of 10 ms pass before the next ACK, unless ACK or PACK forces it
        // earlier. The request bits are cleared only on success, so a failed send is retried.
        s_mcp_inst.b_ack_timer = CommConstant.MCP.K_MCP_ACK_TIMEOUT;
        s_mcp_inst.b_rts_ack = 0;

        return true;
    }

    protected void mcp_recv_ack(byte[] a_ptr, int srcPos, int a_len) {
        int ch;
        int val;
        byte seq, v24, ack;
        boolean sync;
        String strSynInfo = "";

        sync = false;

        int count = 0;
        // Each entry is v24, seq, ack. Parsing stops after 8 entries or when fewer than 3 bytes
        // remain.
        for (ch = 0; (a_len >= 3) && (ch < MCP_CH); ch++) { // MCP_CH is all ch
            v24 = a_ptr[srcPos + count];
            count++;
            seq = a_ptr[srcPos + count];
            count++;
            ack = a_ptr[srcPos + count];
            count++;
            a_len -= 3;

            if ((b_mcp_status[ch] & MCP_STATUS_FLUSH) != 0) {
                continue;
            }

            // v24
            val = v24 & MCP_V24_SYNC & 0xff;
            // The sync bit shares 0x02 with TXRDY. When it is clear, the peer is (re)syncing: our
            // ack adopts the peer's seq, rtr is zeroed and an ACK is forced.
            if (val == 0) { // sync. connection
                if ((b_mcp_status[ch] & MCP_STATUS_ONLINE) == 0) {
                    b_mcp_status[ch] = 0; // clear ACK/Window status
                }

                // ack
                if (b_mcp_ack[ch] != seq) {
                    b_mcp_status[ch] = 0;
                }

                b_mcp_ack[ch] = seq;

                // rtr
                b_mcp_rtr[ch] = 0;

                // trigger immediately
                s_mcp_inst.b_rts_ack |= MCP_RTS_ACK;

                if (ch == 0) {
                    sync = true;
                }

                // Construct log message
                if (strSynInfo.length() == 0) {
                    strSynInfo += "MCP:sync(ch,ack) ";
                }
                strSynInfo += "(" + ch + "," + ((int)b_mcp_ack[ch] & 0x00ff) + ")";
            }

            // device ack--> off--> on
            switch ((v24 & (MCP_V24_RXRDY | MCP_V24_TXRDY) & 0xff) & 0xff) {
            case 0: // device ack: when the device is power on, it set V24
                    // 0,V24 will be on after device received V24 0
                    break;

            // A connected entry falls through into the RXRDY case, so it is also stored with TXRDY
            // set.
            case MCP_V24_RXRDY | MCP_V24_TXRDY: // connect
                // rtr: ready to receive count of the device
                b_mcp_rtr[ch] = (byte)((((int)v24 >> 2) & 0xff) & MCP_V24_RTR);

                // change V24 tx_rdyb to 1 if rcv. ack && connect. allow
                // send Data
                byte diff = (byte)(((int)b_mcp_seq[ch] & 0x00ff) - ((int)ack & 0x00ff));
                // diff is seq minus peer ack mod 256, the number of packets sent but not yet
                // acknowledged. If the peer's free-slot count is below it, the ACK is older than
                // our sends and sending stops. Otherwise the window shrinks by diff. Example: rtr
                // 3, seq 10, ack 9 gives diff 1 and rtr 2.
                if (((int)b_mcp_rtr[ch] & 0xff) < (diff & 0xff)) { // old
                    // ACK comes
                    b_mcp_rtr[ch] = 0; // not allow send Data
                } else {
                    if (diff == 0) {
                        b_mcp_status[ch] = (byte) (b_mcp_status[ch] & (~MCP_STATUS_SENT) & 0xff);
                    } else {
                        // RTR_new = RTR_old - window shrink
                        b_mcp_rtr[ch] = (byte)((((int)b_mcp_rtr[ch] & 0x00ff) - ((int)diff & 0x00ff)));
                    }
                }

                // trigger to send ack immediately, tx ready immediately
                if ((b_mcp_v24[ch] & MCP_V24_TXRDY) == 0) {
                    s_mcp_inst.b_rts_ack |= MCP_RTS_ACK;
                }

            case MCP_V24_RXRDY:
                v24 |= MCP_V24_TXRDY;
                break;

            // A TXRDY-only entry leaves the stored v24 of this channel unchanged.
            default: // device power off
                continue; // skip assigning the v24 value
            }

            v24 |= MCP_V24_RXRDY;
            b_mcp_v24[ch] = v24; // remember v24
        }

        if (strSynInfo.length() > 0) {
            Logger.i(m_className, strSynInfo);
        }

        // b_max_ch becomes the number of 3-byte entries read, and only when ch 0 synced. Example:
        // a 12-byte payload gives 4. Entries skipped by continue still count.
        if (sync) {
            s_mcp_inst.b_max_ch = (byte)((ch) & 0x00ff);
            Logger.i(m_className, "MCP:max ch:" + ch);
        }

    }

    protected void mcp_unpack(T_BUFClass a_buf) {
        int ch;
        T_BUFClass newbuf;
        String strHex = "";
        ByteHexHelper instByteHexHelper = ByteHexHelper.getInstance();

        T_MCP_HDRClass hdr = m_mcp_unpack_hdr;

        // The buffer may hold several packets back to back. Each pass consumes one header and its
        // payload.
        while ((a_buf != null) && (a_buf.d_len >= SIZE_HDR)) {
            // Read the header of data
            byte[] tmpBuf = a_buf.buf_top_getClonedData(0, SIZE_HDR);
            int count = 0;
            hdr.w_len[0] = tmpBuf[count];
            count++;
            hdr.w_len[1] = tmpBuf[count];
            count++;
            hdr.b_seq = tmpBuf[count];
            count++;
            hdr.b_ch = tmpBuf[count];
            count++;

            a_buf.d_offset += count;
            a_buf.d_len -= count;

            // check if data complete
            int iLen = hdr.get_lengthInfo();
            // An incomplete packet ends parsing, and its bytes are not queued.
            if (iLen > a_buf.d_len) {
                ch = hdr.b_ch & 0x00ff;
                Logger.w(m_className, "mcp_unpack, ch: " + ch + //
                        ", iLen > a_pbuf.d_len" + //
                        ", iLen: " + iLen + //
                        ", a_buf.d_len: " + a_buf.d_len);
                break;
            }

            ch = hdr.b_ch & 0x00ff;

            int srcPos = a_buf.d_offset;
            a_buf.d_offset += iLen;
            a_buf.d_len -= iLen;
            // System channel 255: seq carries a subcommand, and 0 is a peer channel-status ACK.
            if (ch == 255) // system ch
            {
                switch (hdr.b_seq) { // subcmd
                case 0x00: // update CH status
                    mcp_recv_ack(a_buf.s_buf, srcPos, iLen);
                    break;
                default:
                    break;
                }
            } else if (ch < ((int)s_mcp_inst.b_max_ch & 0xff)) // only receive for
                                                            // enabled ch
            {
                // A seq equal to the last accepted one counts as a duplicate. It is flagged as an
                // error and its payload skipped, since d_offset is already past it.
                if (b_mcp_ack[ch] == hdr.b_seq) { // duplicated
                    b_mcp_status[ch] |= MCP_STATUS_ERROR;
                    Logger.w(m_className, "mcp_unpack, ch: " + ch + //
                            ", b_mcp_ack[ch]==hdr.b_seq");
                    continue;
                }

                byte a_ch = (byte) (ch & 0x00ff);

                // copy the data following this packet into a new buffer
                newbuf = null;
                // The bytes after this packet move to a new buffer, so the received buffer itself
                // can be queued trimmed to one payload. Trailing data of 1624 bytes or more is not
                // carried on.
                if( a_buf.d_len>0 && a_buf.d_len<BufmanConstant.K_2BufSize ) {
                    int K_DoubleBuf = BufmanEnum.buf_size_list.K_DoubleBuf.toInt();
                    newbuf = Bufman.bufman_alloc(K_DoubleBuf);
                    if (newbuf != null) {
                        newbuf.d_len = a_buf.d_len;
                        System.arraycopy(a_buf.s_buf, a_buf.d_offset,
                                newbuf.s_buf, newbuf.d_offset, newbuf.d_len);
                    } else {
                        // no memory: the remaining data is discarded, set state
                        b_mcp_status[ch] |= MCP_STATUS_ERROR;
                    }
                }

                // Rewinds to the payload start. From here the rx queue holds this buffer object.
                a_buf.d_offset -= iLen;
                a_buf.d_len = iLen;
                // A full queue flags an error and stops, and the remaining data in newbuf is not
                // processed. The ack is not advanced.
                boolean bPutRx = mcp_put_rx(a_buf, a_ch);
                if (bPutRx == false) {
                    b_mcp_status[ch] |= MCP_STATUS_ERROR;
                    Logger.w(m_className, "mcp_unpack, ch: " + ch + ", mcp_put_rx return false");
                    break;
                }

                strHex = instByteHexHelper.bytesArrayToHexString(a_buf.s_buf, a_buf.d_offset, a_buf.d_len > 8 ? 8 : a_buf.d_len);
                Logger.i(m_className, "mcp_unpack, ch: " + ch + ", len: " + a_buf.d_len + ", strHex: " + strHex);

                // The ack advances only for packets that were queued.
                b_mcp_ack[ch] = hdr.b_seq;
                a_buf = newbuf;
            }
        } // end of while((a_buf!=null)&&(a_buf.d_len>=SIZE_HDR))
    }

    protected void mcp_pack(T_BUFClass a_pbuf, byte a_ch) {
        int ch = ((int) a_ch & 0x00ff);
        T_MCP_HDRClass hdr = m_mcp_pack_hdr;
        hdr.set_lengthInfo(a_pbuf.d_len); // hdr.w_len=d_len
        // Pre-increment: the first packet after a flush carries seq + 1. The header length covers
        // only the payload.
        hdr.b_seq = ++b_mcp_seq[ch];
        hdr.b_ch = a_ch;

        // Write the header of data
        a_pbuf.d_offset -= SIZE_HDR;
        // The header is prepended in place by moving d_offset back by SIZE_HDR, so the buffer
        // needs that room before its data.
        a_pbuf.d_len += SIZE_HDR;

        int count = 0;
        a_pbuf.buf_top_setByteAt(count, hdr.w_len[0]);
        count++;
        a_pbuf.buf_top_setByteAt(count, hdr.w_len[1]);
        count++;
        a_pbuf.buf_top_setByteAt(count, hdr.b_seq);
        count++;
        a_pbuf.buf_top_setByteAt(count, hdr.b_ch);
        count++;
    }

    /**
     * MCP inner variables.
     */
    private byte[] b_mcp_seq;
    private byte[] b_mcp_ack;
    private byte[] b_mcp_v24;
    private byte[] b_mcp_pri;
    private byte[] b_mcp_rtr;
    private byte[] b_mcp_status;

    /**
     * mcp status bit define
     */
    private static final byte MCP_STATUS_ONLINE = (byte) 0x01; // 1: channel is on-line
    private static final byte MCP_STATUS_SENT = (byte) 0x08; // 1: sent

    private static final byte MCP_STATUS_ERROR = (byte) 0x04; // 1: rx error
    private static final byte MCP_STATUS_FLUSH = (byte) 0x02; // 1: channel flushed

    /**
     * Definition of timer state mask.
     */
    private static final byte MCP_RTS_ACK = (byte) 0x02;
    private static final byte MCP_RTS_PACK = (byte) 0x01;

    /**
     * Definition of v24 line state mask.
     */
    private static final byte MCP_V24_RXRDY = 0x01; // MCP_V24_RXRDY
    private static final byte MCP_V24_TXRDY = 0x02; // MCP_V24_TXRDY

    private static final byte MCP_V24_SYNC = 0x02; // MCP_V24_SYNC
    private static final byte MCP_V24_RTR = 0x03;

    /**
     * Definition of channel size.
     */
    private static final int MCP_CH = 8; // K_MCP_CH

    /**
     * Definition of the rx buffer queue size of each channel.
     */
    private static final int MCP_RXBUF_SIZE = 3;

    private T_MCPClass s_mcp_inst;

    private T_BUFClass[] p_mcp_txbuf;
    private T_BUFQClass[] s_mcp_rxbufq;

    /**
     * Worker thread running the MCP main loop.
     */
    private class McpCThread extends Thread {
        protected boolean m_bCancel = false;
        protected boolean m_bQuitReadBTStream = false;
        protected boolean m_bQuitWriteBTStream = false;

        public McpCThread() {
        }

        @Override
        public void run() {
            try {
                mcp_run_main_thread();
            } catch (Exception ex) {
                Logger.w(m_className, "run, main exception: " + ex.toString());
            }
        }

        /**
         * Called through safeCancelThread before the field is nulled, so m_workerThread is this
         * thread when interrupted.
         */
        public void cancel() {
            m_bCancel = true;
            m_workerThread.interrupt();
            m_bQuitReadBTStream = true;
            m_bQuitWriteBTStream = true;
        }
    }

    protected CommCHelper.STATUS_EVENTS m_status;

    protected WakeupObjectClass m_wakeup_inst;

    private McpCThread m_workerThread;

    private long m_lastElapsedTimeInMs;

    private InputStream m_is;
    private OutputStream m_os;

    private T_MCP_HDRClass m_mcp_unpack_hdr;
    private T_MCP_HDRClass m_mcp_pack_hdr;
    private T_MCP_HDRClass m_mcp_send_ack_hdr;
    private T_BUFClass m_mcp_send_ack_buf;

    private synchronized void safeCancelThread() {
        if (m_workerThread != null) {
            Logger.i(m_className, "safeCancelThread called");
            m_workerThread.cancel();
            m_workerThread = null;
        }
    }

    /**
     * An interrupt gives WAIT_FAIL, which the next waitForMultipleEvents turns into THREAD_EXIT.
     */
    protected CommCHelper.STATUS_EVENTS myThreadWait(long tInMs) {
        CommCHelper.STATUS_EVENTS status = CommCHelper.STATUS_EVENTS.EVENT_WAIT_OK;

        try {
            synchronized (m_wakeup_inst.m_syncObj) {
                m_wakeup_inst.m_syncObj.wait(tInMs);
            }

        } catch (InterruptedException ex_ie) {
            Logger.e(m_className, "myThreadWait, ex_ie: " + ex_ie.toString());

            status = CommCHelper.STATUS_EVENTS.EVENT_WAIT_FAIL;
        }

        return status;
    }

    protected void waitForMultipleEvents(long tWaitInMs) {
        if ((m_workerThread != Thread.currentThread()) //
                || (m_workerThread.m_bCancel == true) //
                || (m_workerThread.isInterrupted() == true)) {
            m_status = CommCHelper.STATUS_EVENTS.EVENT_THREAD_EXIT;
            return;
        }

        if( m_status==CommCHelper.STATUS_EVENTS.EVENT_WAIT_FAIL ) {
            m_status = CommCHelper.STATUS_EVENTS.EVENT_THREAD_EXIT;
            return;
        }

        m_status = myThreadWait(tWaitInMs);
    }

    protected int mcp_run_main_thread() {
        int ch;
        byte a_ch;
        boolean bIdle;

        // init
        for (ch = 0; ch < MCP_CH; ch++) {
            a_ch = (byte) ((ch) & 0x00ff);
            mcp_flush(a_ch);
        }
        // No channel is enabled until the peer's ACK syncs ch 0. The forced ACK starts that
        // exchange.
        s_mcp_inst.b_max_ch = 0;
        s_mcp_inst.b_rts_ack |= MCP_RTS_ACK;

        Logger.i(m_className, "Start MCP");
        long tick = 0;
        long tWaitInMs = 10;

        while (true) {
            // A worker that a later mcp_start replaced finds another thread in the field and
            // ends.
            if ((m_workerThread != Thread.currentThread()) //
                    || (m_workerThread.m_bCancel == true) //
                    || (m_workerThread.isInterrupted() == true)) {
                break;
            }

            waitForMultipleEvents(tWaitInMs);

            if( m_status==CommCHelper.STATUS_EVENTS.EVENT_FAIL ) {
                Logger.e(m_className, "mcp_run_main_thread, waitForIOEvents ERROR");
                break;
            }
            if( m_status==CommCHelper.STATUS_EVENTS.EVENT_THREAD_EXIT ) {
                Logger.i(m_className, "mcp_run_main_thread, STATUS_EVENTS.EVENT_THREAD_EXIT triggered");
                break;
            }

            bIdle = (s_mcp_inst.b_nodata_tx_tmr == MAXIMUM_IDLE_TIME_INMS)//
                    && (s_mcp_inst.b_nodata_rx_tmr == MAXIMUM_IDLE_TIME_INMS)//
            ;

            // After the untimed wait, the elapsed time is discarded and exactly one tick runs.
            if (bIdle == true) { // now wait forever
                Logger.i(m_className, "mcp_run_main_thread, traffic idle, bWaitInfinity is TRUE");

                try {
                    // The timers are checked again under the lock that wakeup() notifies with:
                    // a wakeup() since bIdle was read has zeroed them, and then no wait starts.
                    synchronized (m_wakeup_inst.m_syncObj) {
                        if ((s_mcp_inst.b_nodata_tx_tmr == MAXIMUM_IDLE_TIME_INMS)
                                && (s_mcp_inst.b_nodata_rx_tmr == MAXIMUM_IDLE_TIME_INMS)) {
                            s_mcp_inst.b_nodata_tx_tmr = 0;
                            s_mcp_inst.b_nodata_rx_tmr = 0;
                            m_wakeup_inst.m_syncObj.wait();
                        }
                    }

                } catch (InterruptedException ex_ie) {
                    Logger.e(m_className, "mcp_run_main_thread, thread wait, ex_ie: " + ex_ie.toString());

                    m_status = CommCHelper.STATUS_EVENTS.EVENT_WAIT_FAIL;
                }

                mcp_get_elapsed_time_in10Ms();
                tick = 1;

                Logger.i(m_className, "mcp_run_main_thread, traffic idle, WAKEUP");

            } else { // wake up
                // One mcp_10ms call per whole 10 ms elapsed, for example 3 calls after 37 ms. The
                // remainder is not carried, since the base time has already moved on.
                tick = mcp_get_elapsed_time_in10Ms();
            }

            m_wakeup_inst.wakeupObjects();

            // Loop 10ms engine for MCP
            while (tick > 0) {
                tick--;
                mcp_10ms();
            }
        }

        Logger.i(m_className, "Stop MCP");

        // clean up
        for (ch = 0; ch < MCP_CH; ch++) {
            a_ch = (byte) ((ch) & 0x00ff);
            mcp_flush(a_ch);
        }
        s_mcp_inst.b_max_ch = 0;

        return 0;
    }

    /**
     * While the link is offline, the tick returns early, so the idle timers do not advance.
     */
    private void mcp_10ms() {
        byte status, a_ch;
        int ch;

        status = _btaux_status();
        if ((status & CommConstant.K_LinkOnLine) == 0) { // flush the open ch
            for (ch = 0; ch < MCP_CH; ch++) {
                a_ch = (byte) ((ch) & 0x00ff);
                if (b_mcp_v24[ch] != 0) {
                    mcp_flush(a_ch);
                }
            }
            s_mcp_inst.b_max_ch = 0;
            // trigger connection immediately
            s_mcp_inst.b_rts_ack |= MCP_RTS_ACK;
            return;
        } // device is off-line

        // receive-----------------------------------------------------
        if ((status & CommConstant.K_LinkRxRdy & 0xff) > 0) { // rx ready
            T_BUFClass buf;

            // At most one read from btaux per tick.
            s_mcp_inst.b_nodata_rx_tmr = 0;

            buf = _btaux_sread();

            // unpack the received packet into ch queue, under the lock of mcp_read and mcp_write
            synchronized (this) {
                mcp_unpack(buf);
            }
        }

        // run rx ACK, FLUSH CONTROL
        mcp_run_ctrl_process();

        // send-----------------------------------------------------
        // send ACK(if required) and packet if ready
        if ((status & CommConstant.K_LinkTxRdy & 0xff) > 0) { // tx ready
            int txch;
            T_BUFClass buf;
            byte pri; // pri: 0->255

            // invalid channel as of system channel
            txch = MCP_CH;
            pri = -1; // = 255

            // search the priority ch
            if (s_mcp_inst.b_ack_timer > 0) {

                // The data search runs only while b_ack_timer is above zero. When an ACK is due
                // (timer 0), no channel is picked, txch stays MCP_CH and the tick sends the ACK
                // instead of data.
                for (ch = 0; ch < s_mcp_inst.b_max_ch; ch++) {
                    buf = p_mcp_txbuf[ch];

                    if (buf == null) {
                        continue;
                    }

                    // dynamic change of the priority of channels by 2 ways:
                    // (a) channel number
                    // (b) calculate the occurrence count of data written to
                    // a channel
                    if (((int) b_mcp_pri[ch] & 0xff) > 0) {
                        // Each tick a channel's buffer waits, its pri value drops by one, and the
                        // lowest value wins. mcp_write sets pri 0 for ch 0 and 255 for the rest,
                        // so ch 0 goes first. Other channels age: a ch 2 buffer written three
                        // ticks before a ch 5 buffer has 252 against 254 and is sent first.
                        b_mcp_pri[ch]--; // increase priority
                    }

                    // A channel is picked only if the peer reported free receive slots (rtr not
                    // 0). The strict comparison keeps the lower channel number on a tie.
                    if (((int) b_mcp_rtr[ch] != 0) //
                            && (((int) pri & 0xff) > ((int) b_mcp_pri[ch] & 0xff))) {
                        pri = b_mcp_pri[ch];
                        txch = ch;
                    }
                }
            }

            ch = txch; // get the ch
            // txch is still MCP_CH (8) when nothing was picked. That is never below b_max_ch, so
            // control falls to the ACK branch.
            if (ch < ((int)s_mcp_inst.b_max_ch & 0xff)) { // ch data queue is
                                              // allowed to sent
                a_ch = (byte) ((ch) & 0x00ff);
                buf = p_mcp_txbuf[ch];

                s_mcp_inst.b_nodata_tx_tmr = 0;

                mcp_pack(buf, a_ch); // +Header
                if (_btaux_ssend(buf) == false) { // send fail, the buffer stays queued
                    // Undoes the header that mcp_pack prepended, so the buffer stays queued in its
                    // caller form and is packed again on a later tick.
                    buf.d_offset += SIZE_HDR;
                    buf.d_len -= SIZE_HDR;
                    // The packed seq is taken back too, so the resend carries the same one.
                    b_mcp_seq[ch]--;

                    ByteHexHelper instByteHexHelper = ByteHexHelper.getInstance();
                    String strHex = instByteHexHelper.bytesArrayToHexString(buf.s_buf, buf.d_offset, buf.d_len > 8 ? 8 : buf.d_len);
                    Logger.w(m_className, "mcp_10ms, MCP WRITE DATA FAIL, ch: " + ch + ", len: " + buf.d_len + ", strHex: " + strHex);
                } else { // send ok
                    // One peer receive slot is used per packet sent. rtr is set again from the
                    // next ACK received in mcp_recv_ack.
                    b_mcp_rtr[ch]--; // decrease the ready-to-receive count
                    p_mcp_txbuf[ch] = null;
                    // SENT stays set until a received ACK equals our seq (diff 0 in mcp_recv_ack).
                    // Until then mcp_get_status omits K_LinkTxEmpty.
                    b_mcp_status[ch] |= MCP_STATUS_SENT;
                }
            } else { // if channel NOT allowed to tx, send the ACK instead
                // A pending read acknowledgement (PACK) is sent at once on a tick with no data to
                // send, instead of waiting out the timer.
                if ((s_mcp_inst.b_rts_ack & MCP_RTS_PACK & 0xff) > 0) {
                    s_mcp_inst.b_ack_timer = 0;
                }

                mcp_send_ack();
            }
        }
        // send-----------------------------------------------------

        if (s_mcp_inst.b_nodata_tx_tmr < MAXIMUM_IDLE_TIME_INMS) {
            // Capped at MAXIMUM_IDLE_TIME_INMS, so it stops exactly at 2550.
            s_mcp_inst.b_nodata_tx_tmr += 10;
        }

        if (s_mcp_inst.b_nodata_rx_tmr < MAXIMUM_IDLE_TIME_INMS) {
            s_mcp_inst.b_nodata_rx_tmr += 10;
        }
    }

}
