package com.ralrero.lib;

/**
 * Checksums of the wire protocols: the LRC of the SOH frames and the CRC16 of the application
 * protocol.
 */
public class ChecksumHelper {

    //singleton
    private static ChecksumHelper m_inst = null;
    public static ChecksumHelper getInstance() {
        if (m_inst==null) {
            m_inst = new ChecksumHelper();
        }
        return m_inst;
    }

    /**
     * XOR of the bytes, so a run that ends with its own LRC gives 0.
     */
    public int calculateLRC(byte[] buf, int offset, int length) {
        int lrc = 0;
        for (int i = offset; i < offset + length; i++) {
            lrc ^= buf[i] & 0xFF;
        }
        return lrc;
    }

    /**
     * CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF, no reflection, no final XOR.
     * The result is in 0..0xFFFF.
     */
    public int calculateCRC16(byte[] buf, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (buf[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) : (crc << 1);
            }
        }
        return crc & 0xFFFF;
    }
}
