package com.ralrero.stubs;

import com.ralrero.lib.printer.bp80.Lpt_funcCHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the BP80 Bluetooth printer, a device: a plain thread that plays the printer on the
 * far end of an InputStream/OutputStream pair. It reads the commands `00 cmd ...` that
 * Lpt_funcCHelper writes, in SOH frames (ACKed `06 seq`, LRC checked, duplicates re-ACKed and
 * not run twice) or RAW, keeps what it is sent, and answers each command from it.
 */
public class BP80PrinterStandIn extends Thread {

    public enum Framing { SOH, RAW }

    private final DataInputStream m_in;
    private final OutputStream m_out;
    private final Framing m_framing;

    /** The print data received (segment headers taken off), the segment headers, the flash data. */
    public final ByteArrayOutputStream m_printed = new ByteArrayOutputStream();
    public final List<byte[]> m_segmentHeaders = new ArrayList<>();
    public final ByteArrayOutputStream m_flash = new ByteArrayOutputStream();
    public byte[] m_serial = "SN000001".getBytes();
    public boolean m_flashUnlocked = false;
    public int m_resets = 0;
    /** Low byte of the status reported when a print ends, e.g. 0x0003 paper out. */
    public volatile int m_errorCode = 0;
    /** SOH: how many received frames to leave without ACK, as if the ACK was lost. */
    public volatile int m_acksToLose = 0;
    public volatile int m_duplicates = 0;
    public volatile int m_commands = 0;

    private int m_printRemaining = 0;
    private int m_statusPolls = -1;
    private int m_lastRxSeq = -1;
    private int m_txSeq = 3;

    public BP80PrinterStandIn(InputStream fromApp, OutputStream toApp, Framing framing) {
        m_in = new DataInputStream(fromApp);
        m_out = toApp;
        m_framing = framing;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                if (m_framing == Framing.SOH) {
                    readFrame();
                } else {
                    readRawCommand();
                }
            }
        } catch (IOException closed) {
            // the app side is gone
        }
    }

    private void readFrame() throws IOException {
        int lead = m_in.readUnsignedByte();
        if (lead == 0x06 || lead == 0x15 || lead == 0x12) {
            m_in.readUnsignedByte(); // the app's answer to one of our frames
            return;
        }
        if (lead != 0x01) {
            return;
        }
        byte[] head = new byte[3];
        m_in.readFully(head);
        int len = ((head[0] & 0xFF) << 8) | (head[1] & 0xFF);
        byte[] payload = new byte[len];
        m_in.readFully(payload);
        int lrc = m_in.readUnsignedByte();
        int check = lrc;
        for (byte b : head) check ^= b & 0xFF;
        for (byte b : payload) check ^= b & 0xFF;
        if (check != 0) {
            return; // dropped, the app resends
        }
        int seq = head[2] & 0xFF;
        if (seq == m_lastRxSeq) {
            m_duplicates++;
            send(new byte[] {0x06, (byte) seq});
            return;
        }
        m_lastRxSeq = seq;
        if (m_acksToLose > 0) {
            m_acksToLose--;
        } else {
            send(new byte[] {0x06, (byte) seq});
        }
        DataInputStream body = new DataInputStream(new java.io.ByteArrayInputStream(payload));
        command(body, payload.length);
    }

    private void readRawCommand() throws IOException {
        command(m_in, -1);
    }

    /**
     * One command `00 cmd ...`. frameLength is the SOH payload length, -1 in RAW mode, where the
     * body length follows from the command.
     */
    private void command(DataInputStream in, int frameLength) throws IOException {
        if (in.readUnsignedByte() != 0x00) {
            return;
        }
        int cmd = in.readUnsignedByte();
        m_commands++;
        switch (cmd) {
        case 0x00:
            reply(cmd, new byte[] {0x01, 'B', 'P', '8', '0'});
            break;
        case 0x01: {
            int hi = in.readUnsignedByte();
            int lo = in.readUnsignedByte();
            m_segmentHeaders.add(new byte[] {0x00, 0x01, (byte) hi, (byte) lo});
            if (!(hi == 0xFF && lo == 0xFF)) {
                m_printRemaining = (hi << 8) | lo;
            }
            int count = frameLength >= 0 ? frameLength - 4
                    : Math.min(m_printRemaining, Lpt_funcCHelper.MAX_WRITEPACKETLENGTH - 4);
            byte[] data = new byte[count];
            in.readFully(data);
            m_printed.write(data);
            m_printRemaining -= count;
            if (m_printRemaining <= 0) {
                m_statusPolls = 0;
            }
            reply(cmd, new byte[] {0x01});
            break;
        }
        case 0x02:
            in.readUnsignedByte(); // select
            reply(cmd, status());
            break;
        case 0x05: {
            byte[] addressAndMagic = new byte[20];
            in.readFully(addressAndMagic);
            byte[] magic = Arrays.copyOfRange(addressAndMagic, 4, 20);
            m_flashUnlocked = !Arrays.equals(magic, new byte[16]);
            reply(cmd, new byte[] {0x01});
            break;
        }
        case 0x06: {
            int n = in.readUnsignedShort();
            byte[] block = new byte[n];
            in.readFully(block);
            m_flash.write(block);
            reply(cmd, new byte[] {(byte) (m_flashUnlocked ? 0x01 : 0x00)});
            break;
        }
        case 0x0E: {
            int n = in.readUnsignedByte();
            if (n == 8) {
                m_serial = new byte[8];
                in.readFully(m_serial);
            }
            byte[] body = new byte[9];
            body[0] = 0x08;
            System.arraycopy(m_serial, 0, body, 1, 8);
            reply(cmd, body);
            break;
        }
        case 0x0F:
            m_resets++;
            m_statusPolls = -1;
            reply(cmd, new byte[] {0x01});
            break;
        default:
            break;
        }
    }

    /**
     * The 16-bit status: a print that has ended reports printing (0x0800) once, then finish
     * (0x1000) until the next print or reset, or its error code instead; a printer that has not
     * printed reports 0.
     */
    private byte[] status() {
        int val = 0;
        if (m_statusPolls >= 0) {
            if (m_errorCode != 0) {
                val = m_errorCode;
            } else if (m_statusPolls++ == 0) {
                val = Lpt_funcCHelper.VAL_PRINT_STATUS_K_LptPrinting;
            } else {
                val = Lpt_funcCHelper.VAL_PRINT_STATUS_K_LptFinish;
            }
        }
        return new byte[] {(byte) (val >> 8), (byte) val};
    }

    private void reply(int cmd, byte[] body) throws IOException {
        byte[] msg = new byte[2 + body.length];
        msg[1] = (byte) cmd;
        System.arraycopy(body, 0, msg, 2, body.length);
        if (m_framing == Framing.RAW) {
            send(msg);
            return;
        }
        m_txSeq = (m_txSeq + 4) & 0xFF;
        send(SP530ReaderStandIn.sohFrame(m_txSeq, msg));
    }

    private synchronized void send(byte[] buf) throws IOException {
        m_out.write(buf);
        m_out.flush();
    }
}
