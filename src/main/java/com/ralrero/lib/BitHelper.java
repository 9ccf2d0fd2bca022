/*
 * A lazily created shared instance offers byte mask helpers that set, clear and test bits in a
 * source byte.
 */
package com.ralrero.lib;

public class BitHelper {
    
    private final String m_className="BitHelper";

    
    
    //singleton
    private static BitHelper m_inst = null;
    /**
     * Passing true drops the cached instance, so the following getInstance() call builds a fresh
     * one.
     */
    public static BitHelper getInstance(boolean bForceNew) {
        if (bForceNew) {
            m_inst = null;
        }
        return getInstance();
    }
    
    public static BitHelper getInstance() {
        if (m_inst==null) {
            //initialize single instance
            m_inst = new BitHelper();
        }
        return m_inst;
    }
    
    /**
     * ORs the mask into src. For example, src 0x05 with mask 0x02 gives 0x07.
     */
    public byte addBits(byte src, byte bitMask) {
        byte result = (byte)((src|bitMask)&0x00FF);
        return result;
    }
    
    /**
     * Clears the mask bits from src. For example, src 0x07 with mask 0x02 gives 0x05.
     */
    public byte removeBits(byte src, byte bitMask) {
        byte result = (byte)((src & ~bitMask) & 0x00FF);
        return result;
    }
    
    /**
     * A zero mask gives false, since src & 0 is 0.
     */
    public boolean isContainAtLeastOneBit(byte src, byte bitMask) {
        boolean bRet=false;
        if ((src&bitMask)==0) {
        } else {
            bRet=true;
        }
        return bRet;
    }
    
    /**
     * True only when every mask bit is set in src. A zero mask gives true, since src & 0 equals
     * the mask.
     */
    public boolean isContainAllBits(byte src, byte bitMask) {
        boolean bRet=false;
        if ((src&bitMask)==bitMask) {
            bRet=true;
        } else {
        }
        return bRet;
    }
    
}
