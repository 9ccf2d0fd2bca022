/*
 * Runs one request and reply with the reader on its own thread. run calls runCommand, which waits
 * through pause for each stage (local channel, TLS session, send, reply) against one deadline, and
 * finish hands on whatever runCommand returns. Shared state lives in Data_SP530Manager: the
 * command and its data, the callbacks, the session key and the authentication run-time data.
 * S3INS_MUTU_AUTH relies on the terminal random stored by an earlier S3INS_INIT_AUTH and on the
 * reader message in RxmsgForMutuAuth.
 */
package com.ralrero.lib.sp530app;

import com.google.common.primitives.Bytes;
import com.ralrero.lib.ByteHexHelper;
import com.ralrero.lib.EncryptionHelper;
import com.ralrero.lib.Logger;
import com.ralrero.lib.sp530.ApplicationProtocolHelper;
import com.ralrero.lib.sp530.comm_protocol_c.Bufman;
import com.ralrero.lib.sp530.comm_protocol_c.SP530_AppMcpCHelper;
import com.ralrero.lib.sp530.comm_protocol_c.T_BUFClass;
import com.ralrero.lib.sp530.constant.ApplicationProtocolConstant;
import com.ralrero.lib.sp530.constant.CommConstant;
import com.ralrero.lib.sp530.constant.SP530Constant;
import com.ralrero.lib.sp530.data.Data_AP_ONE;
import com.ralrero.lib.sp530app.constant.S3_AuthConstant;
import com.ralrero.lib.sp530app.controller.SkeyForMutuAuthHelper;
import com.ralrero.lib.sp530app.data.Data_SP530Manager;
import com.ralrero.lib.tcpip.SSLServerHelper;
import com.ralrero.lib.tcpip.data.Data_SSLServerLocal;
import com.ralrero.lib.tcpip.socket.SSLSocketServerThread;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Runs one S3INS command on the reader: waits for the local channel of the linked
 * SP530_AppMcpCHelper (and its TLS session when the local channel uses SSL), sends the request
 * frame (with the MAC of the session key once there is one), collects and checks the reply, and
 * plays the terminal's part of the mutual authentication
 * (S3INS_INIT_AUTH, S3INS_MUTU_AUTH). m_cb_finish is called exactly once, with the reply
 * (Data_AP_ONE) or a String saying what went wrong as its parameter.
 */
public class SP530_bt_S3INS_simple extends Thread {
    private static final String m_className = "SP530_bt_S3INS_simple";

    /**
     * Each wait step sleeps this long, so a stage is retried about every 10 ms until it is ready
     * or the deadline passes.
     */
    private static final long POLL_INTERVAL_INMS = 10;
    private static final int LENGTH_RANDOM = 8;

    private final Data_SP530Manager m_data;
    /**
     * Volatile because safeCancelThread sets it from another thread and pause reads it on this
     * one.
     */
    private volatile boolean m_bCancel = false;
    /**
     * Read and set only inside the synchronized finish, so the callback fires at most once.
     */
    private boolean m_bFinished = false;

    public SP530_bt_S3INS_simple(Data_SP530Manager data) {
        m_data = data;
    }

    public void safeCancelThread() {
        m_bCancel = true;
        // interrupt wakes a sleep in pause at once. The flag covers the case where the thread is
        // between sleeps, since the next pause then throws.
        interrupt();
    }

    @Override
    public void run() {
        Object result;
        try {
            // Every outcome, including an exception, becomes the result, so finish still runs.
            result = runCommand();
        } catch (InterruptedException ex) {
            result = "cancelled";
        } catch (Exception ex) {
            Logger.e(m_className, "run, ex: " + ex.toString());
            result = "error: " + ex.toString();
        }
        finish(result);
    }

    private synchronized void finish(Object result) {
        // With no callback the result is dropped; a second call returns without doing anything.
        if (m_bFinished || m_data.m_cb_finish == null) {
            return;
        }
        m_bFinished = true;
        try {
            m_data.m_cb_finish.setParameter(result);
            m_data.m_cb_finish.call();
        } catch (Exception ex) {
            // An exception from the callback is only logged, so run still ends normally.
            Logger.w(m_className, "finish, m_cb_finish, ex: " + ex.toString());
        }
    }

    private void pause() throws InterruptedException {
        if (m_bCancel) {
            throw new InterruptedException();
        }
        Thread.sleep(POLL_INTERVAL_INMS);
    }

    private static byte[] hex(String str) {
        return ByteHexHelper.getInstance().hexStringToByteArray(str);
    }

    private static byte[] authKey() {
        // The same FLAG_SELECTMRMK chooses the key index sent in S3INS_INIT_AUTH, so the key and
        // index always match.
        return hex(S3_AuthConstant.FLAG_SELECTMRMK ? S3_AuthConstant.MRMK : S3_AuthConstant.RMK);
    }

    private Object runCommand() throws Exception {
        SP530_AppMcpCHelper helper = m_data.m_instSP530Communicator.m_instAppMcpCHelper;
        // A negative wait time falls back to TIME_WAIT_PRESENTCARD_INMS. All stages share one
        // deadline: with 5000 ms and 2000 ms spent waiting for the channel, sending and the reply
        // have 3000 ms left.
        long timeout = (m_data.m_waitReponseTimeInMs < 0) ? SP530Constant.TIME_WAIT_PRESENTCARD_INMS : m_data.m_waitReponseTimeInMs;
        long deadline = System.currentTimeMillis() + timeout;

        int ch;
        // Waits for a channel index of at least 1 whose status has the K_LinkOnLine bit set; ch is
        // then used for the write.
        while ((ch = helper.getLocalChannelIndex()) < 1
                || (helper.mcp_get_status((byte) ch) & CommConstant.K_LinkOnLine) == 0) {
            if (System.currentTimeMillis() > deadline) {
                return "timeout: no local channel";
            }
            pause();
        }

        // Over SSL the reader first completes its TLS handshake with the local server: a write
        // before that would wait inside the handshake.
        while ((m_data.m_bLocalChannelUseSSL || helper.isLocalChannelSSLEnable()) && !isLocalTlsHandshakeCompleted()) {
            if (System.currentTimeMillis() > deadline) {
                return "timeout: no TLS session on the local channel";
            }
            pause();
        }

        // Other commands send m_dataBuf unchanged.
        byte[] dataBuf = m_data.m_dataBuf;
        switch (m_data.m_commandCode) {
        case ApplicationProtocolConstant.S3INS_INIT_AUTH:
            // a fresh random number each time, so a recorded exchange cannot be played again
            byte[] terminalRandom = new byte[LENGTH_RANDOM];
            new SecureRandom().nextBytes(terminalRandom);
            m_data.m_dataRunTimeS3Auth.m_terminalRandom = terminalRandom;
            // Cleared because a new exchange starts; only a successful S3INS_MUTU_AUTH reply sets
            // it again.
            m_data.m_dataRunTimeS3Auth.m_bAuthenticated = false;
            // Payload: the key index bytes, then the 8 random bytes.
            dataBuf = Bytes.concat(hex(S3_AuthConstant.FLAG_SELECTMRMK ? S3_AuthConstant.IDX_MRMK : S3_AuthConstant.IDX_RMK), terminalRandom);
            break;
        case ApplicationProtocolConstant.S3INS_MUTU_AUTH:
            if (m_data.RxmsgForMutuAuth == null || m_data.m_dataRunTimeS3Auth.m_terminalRandom == null) {
                return "mutual authentication: run S3INS_INIT_AUTH first";
            }
            // The first 8 bytes of the reader message are the reader's random. The terminal
            // encrypts (reader random, terminal random), the reverse of the order it expects from
            // the reader in checkReply.
            byte[] readerRandom = Arrays.copyOf(m_data.RxmsgForMutuAuth, LENGTH_RANDOM);
            dataBuf = EncryptionHelper.getInstance().encrypt_tdes_16bytes(authKey(), readerRandom, m_data.m_dataRunTimeS3Auth.m_terminalRandom);
            break;
        default:
            break;
        }

        ApplicationProtocolHelper instApplicationProtocolHelper = ApplicationProtocolHelper.getInstance();
        Data_AP_ONE request = instApplicationProtocolHelper.encapsulateBaseData_ONE(dataBuf);
        request.m_commandCode = m_data.m_commandCode;
        byte[] skey = m_data.SkeyForMutuAuth;
        byte[] packet = (skey != null) ? request.getPacket(skey) : request.getPacket();
        SkeyForMutuAuthHelper.getInstance().setSeqnoForApplicationLayer(m_data.m_context, instApplicationProtocolHelper.getCurrentSequnceNumber());

        // Clearing first keeps leftover bytes of an earlier exchange from being taken as the start
        // of this reply.
        helper.clearLocalChannelBuffer();
        T_BUFClass buf = Bufman.bufman_alloc();
        buf.add2tail_sbuf(packet);
        buf.d_len += packet.length;
        // A refused write is retried every poll interval until the deadline.
        while (!helper.write2mcpOrThroughSSL(buf, (byte) ch)) {
            if (System.currentTimeMillis() > deadline) {
                return "timeout: request not sent";
            }
            pause();
        }

        // Parts are collected because a reply can arrive over several reads.
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        while (true) {
            byte[] part = helper.readLocalChannelBuffer();
            if (part != null) {
                received.write(part);
                byte[] bytes = received.toByteArray();
                // Checked again after every part, so a reply that does not start with STX ends the
                // command at once.
                if (bytes[0] != CommConstant.VALUE_STX) {
                    return "invalid reply: no STX";
                }
                int lengthHeader = ApplicationProtocolConstant.LENGTH_HEADER_FI_ONE;
                if (bytes.length >= lengthHeader) {
                    // The last two header bytes give the data length. With 20 there, total is 13 +
                    // 20 + 5 = 38, and only the first 38 bytes are parsed; any further bytes are
                    // dropped.
                    int total = lengthHeader + instApplicationProtocolHelper.getDataLengthFromRaw(Arrays.copyOfRange(bytes, lengthHeader - 2, lengthHeader))
                            + ApplicationProtocolConstant.LENGTH_TAIL_FI_ONE;
                    if (bytes.length >= total) {
                        return checkReply(request, new Data_AP_ONE(Arrays.copyOf(bytes, total), skey));
                    }
                }
            } else {
                // The deadline is checked only when no part arrives, so a reply still streaming in
                // is not cut off.
                if (System.currentTimeMillis() > deadline) {
                    return "timeout: no reply";
                }
                pause();
            }
        }
    }

    private static boolean isLocalTlsHandshakeCompleted() {
        // The TLS session counts as ready only when the local server entry holds an
        // SSLSocketServerThread that reports a completed handshake.
        Object obj = SSLServerHelper.getInstance().m_sslServerHash.get(SSLServerHelper.KEY_LOCAL_COMMON);
        if (!(obj instanceof Data_SSLServerLocal)) {
            return false;
        }
        Thread acceptThread = ((Data_SSLServerLocal) obj).m_acceptThread;
        return (acceptThread instanceof SSLSocketServerThread) && ((SSLSocketServerThread) acceptThread).isHandShakeCompleted();
    }

    private Object checkReply(Data_AP_ONE request, Data_AP_ONE reply) throws Exception {
        if (!reply.isSuccessLoadData()) {
            return "invalid reply: bad checksum or MAC";
        }
        // The reply must carry the request's sequence number, so a late reply to an earlier
        // request is rejected.
        if (!Arrays.equals(request.m_sequenceNumber, reply.m_sequenceNumber)) {
            return "invalid reply: sequence number";
        }
        byte[] data = reply.m_dataArray;
        // data[0] is the S3RC code. A reply without data or with any code other than S3RC_OK goes
        // back to the caller unchanged, with no authentication state touched.
        if (data == null || data[0] != ApplicationProtocolConstant.S3RC_OK) {
            return reply;
        }

        switch (m_data.m_commandCode) {
        case ApplicationProtocolConstant.S3INS_INIT_MODE:
            // Mutual authentication mode is recorded only when the data sent was exactly
            // MODE_MUTU_AUTH.
            m_data.m_dataRunTimeS3Auth.m_bModeMutuAuth = Arrays.equals(m_data.m_dataBuf, hex(S3_AuthConstant.MODE_MUTU_AUTH));
            break;
        case ApplicationProtocolConstant.S3INS_INIT_AUTH: {
            // Rxmsg: the reader's random number, then its cryptogram of both random numbers
            byte[] rxmsg = Arrays.copyOfRange(data, 1, data.length);
            // The reader message needs 24 bytes: an 8-byte random and a 16-byte cryptogram. Any
            // bytes after them are not checked but stay in rxmsg.
            if (rxmsg.length < 3 * LENGTH_RANDOM) {
                return "mutual authentication: short reader message";
            }
            byte[] readerRandom = Arrays.copyOf(rxmsg, LENGTH_RANDOM);
            byte[] expected = EncryptionHelper.getInstance().encrypt_tdes_16bytes(authKey(), m_data.m_dataRunTimeS3Auth.m_terminalRandom, readerRandom);
            if (!Arrays.equals(expected, Arrays.copyOfRange(rxmsg, LENGTH_RANDOM, 3 * LENGTH_RANDOM))) {
                return "mutual authentication: reader cryptogram mismatch";
            }
            // Passing no session key drops any stored key; a new one exists only after
            // S3INS_MUTU_AUTH succeeds.
            setMutuAuthInfo(rxmsg, null);
            break;
        }
        case ApplicationProtocolConstant.S3INS_MUTU_AUTH: {
            byte[] readerRandom = Arrays.copyOf(m_data.RxmsgForMutuAuth, LENGTH_RANDOM);
            // The session key is derived from both random numbers with the same key chosen by
            // authKey.
            byte[] skey = EncryptionHelper.getInstance().encrypt_tdes_16bytes_interpolate4bytes(authKey(), m_data.m_dataRunTimeS3Auth.m_terminalRandom, readerRandom);
            setMutuAuthInfo(m_data.RxmsgForMutuAuth, skey);
            m_data.m_dataRunTimeS3Auth.m_bAuthenticated = true;
            break;
        }
        default:
            break;
        }
        return reply;
    }

    /**
     * Hands the result to the manager and stores it for the next SP530Manager. A null session key
     * removes the stored one.
     */
    private void setMutuAuthInfo(byte[] rxmsg, byte[] skey) throws Exception {
        // A fresh object carries only the reader message and session key to the callback.
        Data_SP530Manager result = new Data_SP530Manager();
        result.RxmsgForMutuAuth = rxmsg;
        result.SkeyForMutuAuth = skey;
        if (m_data.m_cb_setMutuAuth_info != null) {
            m_data.m_cb_setMutuAuth_info.setParameter(result);
            m_data.m_cb_setMutuAuth_info.call();
        }
        SkeyForMutuAuthHelper instSkeyForMutuAuthHelper = SkeyForMutuAuthHelper.getInstance();
        instSkeyForMutuAuthHelper.setRxmsg(m_data.m_context, rxmsg);
        if (skey == null) {
            instSkeyForMutuAuthHelper.removeSKey(m_data.m_context);
        } else {
            instSkeyForMutuAuthHelper.setSkey(m_data.m_context, skey);
        }
    }
}
