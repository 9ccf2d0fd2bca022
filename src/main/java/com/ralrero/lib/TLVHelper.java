/*
 * Parses BER-TLV style byte buffers. TlvTSize and TlvLSize measure the tag and length fields at a
 * position. The scanning methods walk the buffer one record at a time, joining each tag's bytes
 * into a big-endian int and its length bytes into a value length. tlvTagPosition finds where a tag
 * starts, tlvValueData returns a copy of its value, and removeFirstTlv uses both the position and
 * a parsed map of records to cut out the first record with that tag into a new array. Short or
 * malformed buffers are caught and give a -1 position, a null value or a partial map.
 */
package com.ralrero.lib;

import com.ralrero.lib.data.Data_tlv;

import java.util.HashMap;

public class TLVHelper {
    private final String m_className = "TLVHelper";
    private static TLVHelper m_inst = null;
    public static TLVHelper getInstance(boolean bForceNew) {
        if (bForceNew) {
            m_inst = null;
        }
        return getInstance();
    }
    public static TLVHelper getInstance() {
        if (m_inst==null) {
            m_inst = new TLVHelper();
        }
        return m_inst;
    }
    /**
     * Public, so callers can also create instances apart from the shared one.
     */
    public TLVHelper() {
    }



    /**
     * Returns the byte count of the tag at pos. The first byte alone is the tag unless its low
     * five bits are all set; then each following byte with its high bit set is followed by one
     * more. Examples: 0x5A gives 1, 0x9F 0x02 gives 2 and 0xDF 0x81 0x29 gives 3. Returns 0 for a
     * null buffer or when the bytes run out.
     */
    public int TlvTSize(byte[] pbTLV, int pos)
    {
        if (pbTLV == null)
        {
            Logger.w(m_className, "TlvTSize, pbTLV is NULL");
            return 0;
        }

        int len = 0;
        int idx = pos + len;
        if (idx >= pbTLV.length)
        {
            Logger.w(m_className, "TlvTSize1, idx>pbTLV.length: " + idx + ", " + pbTLV.length);
            return 0;
        }
        byte val = pbTLV[idx];
        len++;

        if ((val & 0x1F) != 0x1F)
        {
            return len;
        }

        idx = pos + len;
        if (idx >= pbTLV.length)
        {
            Logger.w(m_className, "TlvTSize2, idx>pbTLV.length: " + idx + ", " + pbTLV.length);
            return 0;
        }
        val = pbTLV[idx];
        len++;

        // Masking with 0xff stops the signed byte from going negative, so a byte with its high bit
        // set compares as 0x80 or more.
        while ((val & 0xff) >= 0x80)
        {
            idx = pos + len;
            if (idx >= pbTLV.length)
            {
                Logger.w(m_className, "TlvTSize3, idx>pbTLV.length: " + idx + ", " + pbTLV.length);
                return 0;
            }
            val = pbTLV[idx];
            len++;
        }
        return len;
    }

    /**
     * Returns the byte count of the length field after the tag. The count is 1 when the first
     * length byte has its high bit clear. Otherwise it is 1 plus the low seven bits, so 0x81 gives
     * 2. Returns 0 for a null buffer or when the bytes run out. In the long form the first length
     * byte only gives the count, so parsers read the value from the bytes after it.
     */
    public int TlvLSize(byte[] pbTLV, int pos)
    {
        if (pbTLV == null) {
            Logger.w(m_className, "TlvLSize, pbTLV is NULL");
            return 0;
        }
        int length_tag = TlvTSize(pbTLV, pos);
        int idx = pos + length_tag;
        if (idx >= pbTLV.length) {
            Logger.w(m_className, "TlvLSize, idx>pbTLV.length: "+idx+", "+pbTLV.length);
            return 0;
        }
        byte valByte = pbTLV[idx];
        // Same masking, so a byte such as 0x81 gives 129 and not a negative int.
        int val = 0x00000000 | (valByte & 0xFF);

        if (((val) & 0x80) != 0)
        {
            // Example: 0x82 gives 2 + 1 = 3, meaning one count byte followed by two length bytes.
            return ((val) & 0x7f) + 1;
        }
        return 1;

    }

    /**
     * Returns the input array itself when it is null or empty, lacks the tag, or cannot be parsed;
     * otherwise returns a new array without the first record that carries the tag.
     */
    public byte[] removeFirstTlv(final int aTlvTag, byte[] aDataBuffer) {
        if (aDataBuffer==null) {
            return aDataBuffer;
        }
        if (aDataBuffer.length==0) {
            return aDataBuffer;
        }
        int pos = tlvTagPosition(aTlvTag, aDataBuffer);
        if (pos<0) {
            return aDataBuffer;
        }
        // Keeping the first duplicate makes the map entry describe the record at pos, which is the
        // first record with that tag.
        HashMap<Integer,Data_tlv> hash = getTlvHashmap(aDataBuffer, true);
        if (hash==null) {
            Logger.w(m_className, "removeFirstTlv, hash==null");
            return aDataBuffer;
        }
        Data_tlv dataTlv = hash.get(aTlvTag);
        if (dataTlv==null) {
            Logger.w(m_className, "removeFirstTlv, dataTlv==null");
            return aDataBuffer;
        }
        // Size of the whole record: tag bytes plus length-field bytes plus value bytes. Example:
        // tag 9F 02, length 06 and six value bytes give 2 + 1 + 6 = 9 bytes removed.
        int lenSkip = dataTlv.m_sizeTagLength + dataTlv.m_sizeDataLength + dataTlv.m_lengthData;
        byte[] result = new byte[aDataBuffer.length - lenSkip];
        // Copies the bytes before the record, then everything after the record into the space it
        // leaves.
        System.arraycopy(aDataBuffer, 0, result, 0, pos);
        System.arraycopy(aDataBuffer, pos+lenSkip, result, pos, result.length - pos);
        return result;
    }

    /**
     * Reads records from offset 0 to the end and keys them by tag; with bKeepFirstIfDuplicate
     * false a later record with the same tag replaces the earlier one. An exception part way
     * through, such as a value running past the end, stops the loop and leaves the records read so
     * far.
     */
    private HashMap<Integer,Data_tlv> getTlvHashmap(byte[] dataBuf, boolean bKeepFirstIfDuplicate) {
        HashMap<Integer,Data_tlv> tlvHashMap = null;
        if (dataBuf==null) {
            Logger.w(m_className, "getTlvHashmap, dataBuf is NULL");
            return tlvHashMap;
        }

        tlvHashMap = new HashMap<Integer,Data_tlv>();
        int acc = 0;
        try {
            while (acc < dataBuf.length) {
                int lengthTagByte = TlvTSize(dataBuf, acc);
                int lengthSizeByte = TlvLSize(dataBuf, acc);
                int iKey = 0;
                for (int i=0; i<lengthTagByte; i++) {
                    // Tag bytes are joined most significant first, so the bytes 9F 02 become
                    // 0x9F02, the form callers pass as aTlvTag.
                    iKey = iKey | (((int)dataBuf[acc+i]) & 0xff) << (8*(lengthTagByte-1-i));
                }
                acc += lengthTagByte;
                int lengthData = 0;
                // In the long form the first length byte is only the count, so reading starts at
                // index 1. Example: 81 C8 gives a length of 0xC8 = 200, taken from the second byte
                // with shift 0.
                for (int i=(lengthSizeByte>1)?1:0; i<lengthSizeByte; i++) {
                    lengthData = lengthData | (((int)dataBuf[acc+i]) & 0xff) << (8*(lengthSizeByte-1-i));
                }
                acc += lengthSizeByte;
                Data_tlv data = new Data_tlv();
                data.m_sizeTagLength = lengthTagByte;
                data.m_wTag = iKey;
                data.m_sizeDataLength = lengthSizeByte;
                data.m_lengthData = lengthData;
                if (data.m_lengthData>0) {
                    data.m_dataBuf = new byte[data.m_lengthData];
                    System.arraycopy(dataBuf, acc, data.m_dataBuf, 0, data.m_lengthData);
                }
                acc += lengthData;
                boolean bPut = true;
                if (bKeepFirstIfDuplicate) {
                    Data_tlv existObj = tlvHashMap.get(data.m_wTag);
                    if (existObj!=null) {
                        bPut = false;
                    }
                }
                if (bPut) {
                    tlvHashMap.put(data.m_wTag, data);
                }
            }
        }
        catch (Exception ex) {
            Logger.e(m_className, "getTlvHashmap, exception ex: "+ex.toString());
        }

        return tlvHashMap;
    }

    /**
     * Returns the offset of the first byte of the first record whose tag equals aTlvTag. Returns
     * -1 when the tag is absent, the buffer is null or empty, or the scan throws.
     */
    public int tlvTagPosition(final int aTlvTag, byte[] aDataBuffer) {
        int iExistPos = -1;
        if (aDataBuffer==null || aDataBuffer.length==0) {
            return iExistPos;
        }
        int acc = 0;
        try {
            while (acc < aDataBuffer.length) {
                int lengthTagByte = TlvTSize(aDataBuffer, acc);
                int lengthSizeByte = TlvLSize(aDataBuffer, acc);
                int iKey = 0;
                for (int i=0; i<lengthTagByte; i++) {
                    iKey = iKey | (((int)aDataBuffer[acc+i]) & 0xff) << (8*(lengthTagByte-1-i));
                }
                // The tag is matched before the length is read, so a matching record whose value
                // runs past the end is still found.
                if (iKey==aTlvTag) {
                    iExistPos = acc;
                    break;
                }
                acc += lengthTagByte;
                int lengthData = 0;
                for (int i=(lengthSizeByte>1)?1:0; i<lengthSizeByte; i++) {
                    lengthData = lengthData | (((int)aDataBuffer[acc+i]) & 0xff) << (8*(lengthSizeByte-1-i));
                }
                acc += lengthSizeByte;
                // Skips over the value without copying it, landing on the next record's tag.
                acc += lengthData;
            }
        }
        catch (Exception ex) {
            Logger.e(m_className, "load, exception ex: "+ex.toString());
            iExistPos = -1;
        }

        return iExistPos;
    }
    /**
     * Scans from the start of the buffer.
     */
    public byte[] tlvValueData(int aTlvTag, byte[] aDataBuffer) {
        final int offset = 0;
        return tlvValueData(aTlvTag, aDataBuffer, offset);
    }
    /**
     * aOffset must fall on a record boundary, since the bytes there are read as a tag. Returns the
     * value of the first matching record, or null when none matches, the buffer is null or empty,
     * or the scan throws.
     */
    public byte[] tlvValueData(int aTlvTag, byte[] aDataBuffer, int aOffset) {
        byte[] result = null;
        if (aDataBuffer==null || aDataBuffer.length==0) {
            return result;
        }
        int acc = aOffset;
        try {
            while (acc < aDataBuffer.length) {
                int lengthTagByte = TlvTSize(aDataBuffer, acc);
                int lengthSizeByte = TlvLSize(aDataBuffer, acc);
                int iKey = 0;
                for (int i=0; i<lengthTagByte; i++) {
                    iKey = iKey | (((int)aDataBuffer[acc+i]) & 0xff) << (8*(lengthTagByte-1-i));
                }
                acc += lengthTagByte;
                int lengthData = 0;
                for (int i=(lengthSizeByte>1)?1:0; i<lengthSizeByte; i++) {
                    lengthData = lengthData | (((int)aDataBuffer[acc+i]) & 0xff) << (8*(lengthSizeByte-1-i));
                }
                acc += lengthSizeByte;
                Data_tlv data = new Data_tlv();
                data.m_sizeTagLength = lengthTagByte;
                data.m_wTag = iKey;
                data.m_sizeDataLength = lengthSizeByte;
                data.m_lengthData = lengthData;
                if (data.m_lengthData>0) {
                    data.m_dataBuf = new byte[data.m_lengthData];
                    // Every record's value is copied, even when its tag does not match, so any
                    // value that runs past the end throws here and ends the scan with null.
                    System.arraycopy(aDataBuffer, acc, data.m_dataBuf, 0, data.m_lengthData);
                }
                acc += lengthData;
                if (iKey==aTlvTag) {
                    // Returns the copy made above, so changing it leaves aDataBuffer as it was.
                    result = data.m_dataBuf;
                    break;
                }
            }
        }
        catch (Exception ex) {
            Logger.e(m_className, "load, exception ex: "+ex.toString());
            result = null;
        }

        return result;
    }

}
