package com.ralrero.stubs;

import com.ralrero.lib.sp530.constant.ApplicationProtocolConstant;
import com.ralrero.lib.sp530app.constant.S3_AuthConstant;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

/**
 * Stand-in for the SP530 card reader, a device: a plain class that plays the reader on the far end
 * of the app's stream pair (Robolectric's Bluetooth socket streams, or a USB link). Every answer is
 * computed from what it receives: BTAUX SOH/SAR frames (ACK, LRC, resend), MCP packets (system ACK
 * bring-up, per-channel sequence and acknowledgement), the channel-0 messages, and on its local
 * channel the application-protocol replies (CRC16, or the TDES MAC of the session key) with the
 * reader's side of the mutual authentication.
 */
public class SP530ReaderStandIn {

    public static final int LOCAL_CHANNEL = 1;
    private static final int CHANNELS = 8;
    private static final int WINDOW = 3;
    private static final long RESPONSE_TIME_INMS = 1000;
    private static final long ACK_GAP_INMS = 50;

    private final DataInputStream m_in;
    private final OutputStream m_out;
    private final Thread m_receiver;
    private final Thread m_sender;
    private volatile boolean m_stopped = false;

    // BTAUX
    private final LinkedBlockingQueue<byte[]> m_sendQueue = new LinkedBlockingQueue<>();
    private final Object m_respLock = new Object();
    private int m_txSeq = 0;
    private int m_resp = -1; // 0x06 ACK or 0x12 WAIT for m_txSeq, -1 none yet
    private int m_lastRxSeq = -1;

    // MCP
    private final int[] m_mySeq = new int[CHANNELS];
    private final int[] m_myAck = new int[CHANNELS];
    private final int[] m_appAck = new int[CHANNELS];
    private boolean m_connectSent = false;

    // channel 0
    public volatile byte[] m_netStatus = null;
    private final LinkedBlockingQueue<byte[]> m_channel0 = new LinkedBlockingQueue<>();
    private final int[] m_channelAlert = new int[CHANNELS];
    @SuppressWarnings("unchecked")
    private final LinkedBlockingQueue<byte[]>[] m_channelData = new LinkedBlockingQueue[CHANNELS];
    private boolean m_localRequested = false;

    // local channel, application protocol
    private final ByteArrayOutputStream m_localData = new ByteArrayOutputStream();
    public volatile boolean m_answer = true;
    public volatile boolean m_dropNextLocalFrame = false;
    public volatile boolean m_corruptNextReply = false;
    public volatile int m_commandsRun = 0;
    private final SecureRandom m_random = new SecureRandom();
    private boolean m_modeMutuAuth = false;
    private byte[] m_authKey, m_terminalRandom, m_readerRandom;
    public volatile byte[] m_sessionKey = null;
    private int m_lastSeq = 0;

    // TLS on the local channel: the reader is the client of the app's local TLS server
    private volatile SSLContext m_tlsContext = null;
    private SSLEngine m_tls = null;
    private final ByteBuffer m_tlsNetIn = ByteBuffer.allocate(1 << 17);

    public SP530ReaderStandIn(InputStream fromApp, OutputStream toApp) {
        m_in = new DataInputStream(fromApp);
        m_out = toApp;
        Arrays.fill(m_channelAlert, -1);
        for (int ch = 0; ch < CHANNELS; ch++) m_channelData[ch] = new LinkedBlockingQueue<>();
        m_receiver = new Thread(this::receive, "SP530ReaderStandIn-rx");
        m_sender = new Thread(this::send, "SP530ReaderStandIn-tx");
        m_receiver.setDaemon(true);
        m_sender.setDaemon(true);
    }

    /**
     * Powers the reader on: like the device, it first reports all its channels down (v24 0).
     */
    public void start() {
        m_receiver.start();
        m_sender.start();
        queueSystemAck(0x00);
    }

    public void stop() {
        m_stopped = true;
        m_receiver.interrupt();
        m_sender.interrupt();
    }

    /** The local channel is TLS, with this context for the reader's client side. */
    public void useTls(SSLContext context) {
        m_tlsContext = context;
    }

    public boolean awaitLocalChannel(long timeoutInMs) throws InterruptedException {
        return awaitAlert(LOCAL_CHANNEL, 0, timeoutInMs);
    }

    /** Waits until the app reports the alert (0 online, 1 offline, 2 pending) of an MCP channel. */
    public synchronized boolean awaitAlert(int mcpCh, int alert, long timeoutInMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutInMs;
        while (m_channelAlert[mcpCh] != alert) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) return false;
            wait(left);
        }
        return true;
    }

    // ---------------------------------------------------------------- BTAUX

    /**
     * Like a link that retries, a write that fails while the app side is between reading threads
     * is tried again for up to two seconds.
     */
    private synchronized void write(byte[] buf) throws IOException, InterruptedException {
        for (int tries = 0; ; tries++) {
            try {
                m_out.write(buf);
                m_out.flush();
                return;
            } catch (IOException ex) {
                if (m_stopped || tries >= 100) throw ex;
                Thread.sleep(20);
            }
        }
    }

    private int readByte() throws IOException, InterruptedException {
        for (int tries = 0; ; tries++) {
            try {
                return m_in.readUnsignedByte();
            } catch (IOException ex) {
                if (m_stopped || tries >= 100) throw ex;
                Thread.sleep(20);
            }
        }
    }

    private void receive() {
        try {
            while (!m_stopped) {
                int lead = readByte();
                if (lead == 0x06 || lead == 0x12) {
                    int seq = m_in.readUnsignedByte();
                    synchronized (m_respLock) {
                        if (seq == m_txSeq) {
                            m_resp = lead;
                            m_respLock.notifyAll();
                        }
                    }
                    continue;
                }
                if (lead != 0x01) {
                    continue;
                }
                byte[] head = new byte[3];
                m_in.readFully(head);
                byte[] payload = new byte[((head[0] & 0xFF) << 8) | (head[1] & 0xFF)];
                m_in.readFully(payload);
                int lrc = m_in.readUnsignedByte();
                for (byte b : head) lrc ^= b & 0xFF;
                for (byte b : payload) lrc ^= b & 0xFF;
                if (lrc != 0) {
                    continue; // bad frame, no ACK: the app sends it again
                }
                int seq = head[2] & 0xFF;
                if (m_dropNextLocalFrame && carriesChannel(payload, LOCAL_CHANNEL)) {
                    m_dropNextLocalFrame = false; // lost on the way: no ACK
                    continue;
                }
                // like the device, the ACK follows a short gap: the app takes an ACK only once it
                // has marked its frame as sent
                Thread.sleep(ACK_GAP_INMS);
                write(new byte[] {0x06, (byte) seq});
                if (seq == m_lastRxSeq) {
                    continue; // sent again: our ACK was late or lost
                }
                m_lastRxSeq = seq;
                mcpPayload(payload);
            }
        } catch (IOException | InterruptedException ex) {
            // the app side closed
        }
    }

    /**
     * Sends each queued payload as one SOH/SAR frame and waits for its ACK, resending on time-out
     * (3 tries) and after WAIT.
     */
    private void send() {
        try {
            while (!m_stopped) {
                byte[] payload = m_sendQueue.take();
                byte[] frame;
                synchronized (m_respLock) {
                    m_txSeq = (((m_txSeq & ~3) + 4) ^ 2 | 1) & 0xFF;
                    m_resp = -1;
                    frame = sohFrame(m_txSeq, payload);
                }
                for (int tries = 0; tries < 3; ) {
                    write(frame);
                    synchronized (m_respLock) {
                        long deadline = System.currentTimeMillis() + RESPONSE_TIME_INMS;
                        while (m_resp < 0 && System.currentTimeMillis() < deadline) {
                            m_respLock.wait(Math.max(1, deadline - System.currentTimeMillis()));
                        }
                        if (m_resp == 0x06) break;
                        if (m_resp == 0x12) {
                            m_resp = -1;
                            m_respLock.wait(50);
                            continue; // WAIT: the app is busy, send again
                        }
                    }
                    tries++;
                }
            }
        } catch (IOException | InterruptedException ex) {
            // stopped
        }
    }

    /** SOH, length (high, low), sequence number, payload, LRC (the XOR of length to payload). */
    static byte[] sohFrame(int seq, byte[] payload) {
        byte[] frame = new byte[payload.length + 5];
        frame[0] = 0x01;
        frame[1] = (byte) (payload.length >> 8);
        frame[2] = (byte) payload.length;
        frame[3] = (byte) seq;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        int lrc = 0;
        for (int i = 1; i < frame.length - 1; i++) lrc ^= frame[i] & 0xFF;
        frame[frame.length - 1] = (byte) lrc;
        return frame;
    }

    // ---------------------------------------------------------------- MCP

    private static boolean carriesChannel(byte[] payload, int ch) {
        for (int pos = 0; pos + 4 <= payload.length; ) {
            int len = (payload[pos] & 0xFF) | ((payload[pos + 1] & 0xFF) << 8);
            if ((payload[pos + 3] & 0xFF) == ch) return true;
            pos += 4 + len;
        }
        return false;
    }

    private void mcpPayload(byte[] payload) throws IOException, InterruptedException {
        for (int pos = 0; pos + 4 <= payload.length; ) {
            int len = (payload[pos] & 0xFF) | ((payload[pos + 1] & 0xFF) << 8);
            int seq = payload[pos + 2] & 0xFF;
            int ch = payload[pos + 3] & 0xFF;
            byte[] data = Arrays.copyOfRange(payload, pos + 4, Math.min(payload.length, pos + 4 + len));
            pos += 4 + len;
            if (ch == 0xFF) {
                if (seq == 0) systemAck(data);
            } else if (ch < CHANNELS && seq != m_myAck[ch]) {
                m_myAck[ch] = seq;
                queueSystemAck(0x0F);
                channelData(ch, data);
            }
        }
    }

    /**
     * The app's channel states. An app that is not in sync (TX ready clear on channel 0) gets our
     * sync entries; once it is, it gets one connect report with our receive window.
     */
    private void systemAck(byte[] entries) {
        boolean appSynced = entries.length >= 3 && (entries[0] & 0x02) != 0;
        synchronized (this) {
            for (int ch = 0; ch < CHANNELS && 3 * ch + 2 < entries.length; ch++) {
                if (appSynced) {
                    m_appAck[ch] = entries[3 * ch + 2] & 0xFF;
                } else {
                    m_myAck[ch] = entries[3 * ch + 1] & 0xFF;
                }
            }
            notifyAll();
        }
        if (!appSynced) {
            m_connectSent = false;
            queueSystemAck(0x01);
        } else if (!m_connectSent) {
            m_connectSent = true;
            queueSystemAck(0x0F);
        }
    }

    private synchronized void queueSystemAck(int v24) {
        byte[] packet = new byte[4 + 3 * CHANNELS];
        packet[0] = (byte) (3 * CHANNELS);
        packet[3] = (byte) 0xFF;
        for (int ch = 0; ch < CHANNELS; ch++) {
            packet[4 + 3 * ch] = (byte) v24;
            packet[5 + 3 * ch] = (byte) m_mySeq[ch];
            packet[6 + 3 * ch] = (byte) m_myAck[ch];
        }
        m_sendQueue.add(packet);
    }

    /** Sends data on an MCP channel, keeping at most three packets unacknowledged. */
    public synchronized void sendOnChannel(int ch, byte[] data) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (((m_mySeq[ch] - m_appAck[ch]) & 0xFF) >= WINDOW && System.currentTimeMillis() < deadline) {
            wait(50);
        }
        m_mySeq[ch] = (m_mySeq[ch] + 1) & 0xFF;
        byte[] packet = new byte[4 + data.length];
        packet[0] = (byte) data.length;
        packet[1] = (byte) (data.length >> 8);
        packet[2] = (byte) m_mySeq[ch];
        packet[3] = (byte) ch;
        System.arraycopy(data, 0, packet, 4, data.length);
        m_sendQueue.add(packet);
    }

    // ---------------------------------------------------------------- channel 0 and data channels

    private void channelData(int ch, byte[] data) throws InterruptedException, IOException {
        if (ch == LOCAL_CHANNEL && m_channelAlert[LOCAL_CHANNEL] == 0) {
            if (m_tls != null) {
                m_tlsNetIn.put(data);
                tlsPump();
            } else {
                localChannel(data);
            }
            return;
        }
        if (ch != 0) {
            m_channelData[ch].add(data);
            return;
        }
        if (data.length == 0) {
            return;
        }
        int cmd = data[0] & 0xFF;
        if (cmd == 63) {
            m_netStatus = Arrays.copyOfRange(data, 1, data.length);
            if (!m_localRequested) {
                m_localRequested = true;
                // connect request for the local channel (protocol channel 0): IPv4, timeout,
                // port, 127.0.0.1
                sendOnChannel(0, new byte[] {9, 0x04, 30, 0x1F, (byte) 0x90, 127, 0, 0, 1});
            }
        } else if ((cmd >= 1 && cmd <= 4) || (cmd >= 17 && cmd <= 20)) {
            int mcpCh = (cmd <= 4) ? cmd : cmd - 12;
            synchronized (this) {
                m_channelAlert[mcpCh] = data.length > 1 ? data[1] : -1;
                notifyAll();
            }
            if (mcpCh == LOCAL_CHANNEL && m_channelAlert[mcpCh] == 0 && m_tlsContext != null) {
                m_tls = m_tlsContext.createSSLEngine("localhost", 0);
                m_tls.setUseClientMode(true);
                m_tls.beginHandshake();
                tlsPump();
            }
        } else {
            m_channel0.add(data);
        }
    }

    // ---------------------------------------------------------------- application protocol

    private void localChannel(byte[] data) throws IOException, InterruptedException {
        m_localData.write(data, 0, data.length);
        byte[] bytes = m_localData.toByteArray();
        if (bytes.length < 13) return;
        int total = 13 + (((bytes[11] & 0xFF) << 8) | (bytes[12] & 0xFF)) + 5;
        if (bytes.length < total) return;
        m_localData.reset();
        byte[] reply = applicationFrame(Arrays.copyOf(bytes, total));
        if (m_corruptNextReply) {
            m_corruptNextReply = false;
            reply[reply.length - 2] ^= 0x5A;
        }
        if (m_answer) {
            if (m_tls != null) {
                tlsSend(reply);
            } else {
                sendOnChannel(LOCAL_CHANNEL, reply);
            }
        }
    }

    /** Runs the TLS engine as far as the received bytes allow. */
    private void tlsPump() throws IOException, InterruptedException {
        ByteBuffer plain = ByteBuffer.allocate(1 << 17);
        boolean progress = true;
        while (progress) {
            progress = false;
            SSLEngineResult.HandshakeStatus hs = m_tls.getHandshakeStatus();
            if (hs == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                Runnable task;
                while ((task = m_tls.getDelegatedTask()) != null) task.run();
                progress = true;
            } else if (hs == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                tlsSend(new byte[0]);
                progress = true;
            } else if (m_tlsNetIn.position() > 0) {
                m_tlsNetIn.flip();
                SSLEngineResult result = m_tls.unwrap(m_tlsNetIn, plain);
                m_tlsNetIn.compact();
                progress = result.getStatus() == SSLEngineResult.Status.OK
                        && (result.bytesConsumed() > 0 || result.bytesProduced() > 0);
                if (plain.position() > 0) {
                    plain.flip();
                    byte[] data = new byte[plain.remaining()];
                    plain.get(data);
                    plain.clear();
                    localChannel(data);
                }
            }
        }
    }

    private void tlsSend(byte[] plain) throws IOException, InterruptedException {
        ByteBuffer net = ByteBuffer.allocate(1 << 17);
        m_tls.wrap(ByteBuffer.wrap(plain), net);
        net.flip();
        while (net.hasRemaining()) {
            byte[] chunk = new byte[Math.min(1000, net.remaining())];
            net.get(chunk);
            sendOnChannel(LOCAL_CHANNEL, chunk);
        }
    }

    /** CRC-16/CCITT-FALSE. */
    private static int crc16(byte[] buf, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (buf[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }

    /** Two-key or three-key TDES, ECB, on whole blocks. */
    private static byte[] tdes(byte[] key, byte[] msg) {
        try {
            byte[] k = key.length == 16 ? Arrays.copyOf(key, 24) : key;
            if (key.length == 16) System.arraycopy(key, 0, k, 16, 8);
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding", "SunJCE");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
            return cipher.doFinal(msg);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static byte[] hex(String s) {
        byte[] r = new byte[s.length() / 2];
        for (int i = 0; i < r.length; i++) r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return r;
    }

    /** The MAC of a frame: TDES of its bytes 7..12 and its CRC16, first four bytes. */
    private static byte[] mac(byte[] key, byte[] frame, int crc) {
        byte[] msg = Arrays.copyOf(Arrays.copyOfRange(frame, 7, 13), 8);
        msg[6] = (byte) (crc >> 8);
        msg[7] = (byte) crc;
        return Arrays.copyOf(tdes(key, msg), 4);
    }

    /** Checks a request frame and returns the reply frame. */
    private byte[] applicationFrame(byte[] frame) {
        m_commandsRun++;
        int len = ((frame[11] & 0xFF) << 8) | (frame[12] & 0xFF);
        byte[] data = Arrays.copyOfRange(frame, 13, 13 + len);
        byte[] checksum = Arrays.copyOfRange(frame, 13 + len, 17 + len);
        int crc = crc16(frame, 1, 12 + len);
        int seq = ((frame[7] & 0xFF) << 8) | (frame[8] & 0xFF);
        boolean withMac = checksum[0] != 0 || checksum[1] != 0;
        byte command = frame[9];
        byte[] replyData;
        if (withMac ? (m_sessionKey == null || !Arrays.equals(checksum, mac(m_sessionKey, frame, crc)))
                : ((checksum[2] & 0xFF) << 8 | (checksum[3] & 0xFF)) != crc) {
            replyData = new byte[] {ApplicationProtocolConstant.S3RC_ERR_CSUM};
            withMac = false;
        } else if (withMac && seq <= m_lastSeq) {
            replyData = new byte[] {ApplicationProtocolConstant.S3RC_ERR_SEQ};
        } else {
            if (withMac) m_lastSeq = seq;
            replyData = command(command, data);
        }
        byte[] key = withMac ? m_sessionKey : null;
        if (command == ApplicationProtocolConstant.S3INS_MUTU_AUTH && replyData[0] == ApplicationProtocolConstant.S3RC_OK) {
            // the session starts after this reply, with the sequence number of this request
            m_sessionKey = sessionKey();
            m_lastSeq = seq;
        }
        return replyFrame(frame, replyData, key);
    }

    private byte[] sessionKey() {
        byte[] t = m_terminalRandom, r = m_readerRandom;
        byte[] msg = new byte[16];
        System.arraycopy(t, 4, msg, 0, 4);
        System.arraycopy(r, 0, msg, 4, 4);
        System.arraycopy(t, 0, msg, 8, 4);
        System.arraycopy(r, 4, msg, 12, 4);
        return tdes(m_authKey, msg);
    }

    private byte[] command(byte command, byte[] data) {
        byte ok = ApplicationProtocolConstant.S3RC_OK;
        switch (command) {
        case ApplicationProtocolConstant.S3INS_ECHO:
        case ApplicationProtocolConstant.S3INS_SHOW_STAT:
            return concat(new byte[] {ok}, data);
        case ApplicationProtocolConstant.S3INS_INIT_MODE:
            m_modeMutuAuth = Arrays.equals(data, hex(S3_AuthConstant.MODE_MUTU_AUTH));
            m_sessionKey = null;
            return new byte[] {ok};
        case ApplicationProtocolConstant.S3INS_INIT_AUTH:
            if (!m_modeMutuAuth || data.length != 9) return new byte[] {ApplicationProtocolConstant.S3RC_ERR};
            if (data[0] == hex(S3_AuthConstant.IDX_MRMK)[0]) m_authKey = hex(S3_AuthConstant.MRMK);
            else if (data[0] == hex(S3_AuthConstant.IDX_RMK)[0]) m_authKey = hex(S3_AuthConstant.RMK);
            else return new byte[] {ApplicationProtocolConstant.S3RC_ERR_KEY};
            m_sessionKey = null;
            m_terminalRandom = Arrays.copyOfRange(data, 1, 9);
            m_readerRandom = new byte[8];
            m_random.nextBytes(m_readerRandom);
            byte[] cryptogram = tdes(m_authKey, concat(m_terminalRandom, m_readerRandom));
            return concat(concat(new byte[] {ok}, m_readerRandom), cryptogram);
        case ApplicationProtocolConstant.S3INS_MUTU_AUTH:
            if (m_readerRandom == null) return new byte[] {ApplicationProtocolConstant.S3RC_ERR};
            boolean match = Arrays.equals(data, tdes(m_authKey, concat(m_readerRandom, m_terminalRandom)));
            return new byte[] {match ? ok : ApplicationProtocolConstant.S3RC_ERR_KVC};
        default:
            return new byte[] {ApplicationProtocolConstant.S3RC_ERR_INS};
        }
    }

    private static byte[] replyFrame(byte[] request, byte[] data, byte[] key) {
        byte[] reply = new byte[13 + data.length + 5];
        System.arraycopy(request, 0, reply, 0, 5); // STX, format identifier
        reply[5] = request[6];
        reply[6] = request[5];
        System.arraycopy(request, 7, reply, 7, 3); // sequence number, command
        reply[11] = (byte) (data.length >> 8);
        reply[12] = (byte) data.length;
        System.arraycopy(data, 0, reply, 13, data.length);
        int crc = crc16(reply, 1, 12 + data.length);
        byte[] checksum = key == null ? new byte[] {0, 0, (byte) (crc >> 8), (byte) crc} : mac(key, reply, crc);
        System.arraycopy(checksum, 0, reply, 13 + data.length, 4);
        reply[reply.length - 1] = 0x03;
        return reply;
    }

    // ---------------------------------------------------------------- the reader's network requests

    /**
     * Asks the app to connect MCP channel mcpCh (2..7) to ip:port: TCP in the 8-byte form, UDP in
     * the 12-byte form with its protocol byte.
     */
    public void requestConnect(int mcpCh, byte[] ip, int port, boolean udp) throws InterruptedException {
        int cmd = (mcpCh <= 4) ? 8 + mcpCh : 20 + mcpCh;
        byte[] request = udp ? new byte[13] : new byte[9];
        request[0] = (byte) cmd;
        request[1] = (byte) (udp ? 0x14 : 0x04);
        request[2] = 10; // timeout in seconds
        request[3] = (byte) port;
        request[4] = (byte) (port >> 8);
        System.arraycopy(ip, 0, request, 5, 4);
        if (udp) request[9] = 1;
        synchronized (this) {
            m_channelAlert[mcpCh] = -1;
        }
        sendOnChannel(0, request);
    }

    public void requestDisconnect(int mcpCh) throws InterruptedException {
        sendOnChannel(0, new byte[] {(byte) ((mcpCh <= 4) ? 4 + mcpCh : 16 + mcpCh)});
    }

    public void echo(byte[] data) throws InterruptedException {
        sendOnChannel(0, concat(new byte[] {0}, data));
    }

    /** A ping request (62): version 4, type 0, rfu, the caller's uid and the address. */
    public void ping(byte[] ip, byte[] uid) throws InterruptedException {
        sendOnChannel(0, concat(concat(new byte[] {62, 4, 0, 0, 0}, uid), ip));
    }

    /** The next data the app relayed to the reader on an MCP channel, or null. */
    public byte[] receive(int mcpCh, long timeoutInMs) throws InterruptedException {
        return m_channelData[mcpCh].poll(timeoutInMs, TimeUnit.MILLISECONDS);
    }

    /** The next message the app sent on channel 0 other than status reports, or null. */
    public byte[] pollChannel0(long timeoutInMs) throws InterruptedException {
        return m_channel0.poll(timeoutInMs, TimeUnit.MILLISECONDS);
    }
}
