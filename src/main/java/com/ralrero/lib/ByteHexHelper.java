/*
 * Converts between byte arrays and hex text through one shared instance. bytesArrayToHexString
 * builds two characters per byte with byteToHexString, and hexStringToByteArray reads the text two
 * characters at a time with Character.digit.
 */
package com.ralrero.lib;

/**
 * Bytes to upper-case hex text, two digits a byte, and back. A null buffer gives null.
 */
public class ByteHexHelper {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    //singleton
    private static ByteHexHelper m_inst = null;
    public static ByteHexHelper getInstance() {
        if (m_inst==null) {
            m_inst = new ByteHexHelper();
        }
        return m_inst;
    }

    public String byteToHexString(byte b) {
        // The leading "" makes this String concatenation rather than char addition. The mask is
        // needed because the shift keeps the sign: (byte) 0xA5 is -91, -91 >> 4 is -6, and -6 &
        // 0x0F is 10, giving 'A'; the low nibble gives '5'.
        return "" + HEX_DIGITS[(b >> 4) & 0x0F] + HEX_DIGITS[b & 0x0F];
    }

    public String bytesArrayToHexString(byte[] buf) {
        if (buf == null) {
            return null;
        }
        return bytesArrayToHexString(buf, 0, buf.length);
    }

    public String bytesArrayToHexString(byte[] buf, int offset, int length) {
        if (buf == null) {
            return null;
        }
        // offset to offset + length must lie inside buf, or the loop throws
        // ArrayIndexOutOfBoundsException; a length of 0 gives "".
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            sb.append(byteToHexString(buf[i]));
        }
        return sb.toString();
    }

    /**
     * "0A1b" gives {0x0A, 0x1B}. Null, an odd length or a non-hex digit gives null.
     */
    public byte[] hexStringToByteArray(String str) {
        if (str == null || (str.length() % 2) != 0) {
            return null;
        }
        byte[] result = new byte[str.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int hi = Character.digit(str.charAt(2 * i), 16);
            int lo = Character.digit(str.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            // hi and lo are each 0 to 15, so together they fill one byte: "FF" gives 255, which is
            // stored as -1.
            result[i] = (byte) ((hi << 4) | lo);
        }
        return result;
    }
}
