/*
 * Holds one ESC command as separate pieces (command code, prefix data and data) and joins them
 * into a single byte array each time getPacket is called, so changes to the public fields show up
 * in the next packet. The copy constructor gives the new object its own copies of the arrays.
 */
package com.ralrero.lib.printer.bp80.data;

import com.ralrero.lib.Logger;
import com.ralrero.lib.printer.bp80.constant.BTPrinterProtocolConstant;
import com.ralrero.lib.sp530.data.Data_packetBase;

@Deprecated
public class Data_BP80 extends Data_packetBase {
    public byte m_ESC;
    public byte[] m_commandCodeArray;
    public byte[] m_prefixDataArray;
    public byte[] m_dataArray;
    /**
     * Holds the output of the last build. It is replaced on every refresh and is not copied by the
     * copy constructor.
     */
    public byte[] m_tempPacketArray;
    private final static String m_className = "Data_BP80";

    public Data_BP80(Data_BP80 that) {
        init();
        load(that);
    }

    public Data_BP80() {
        init();
    }

    private void init() {
        m_ESC=BTPrinterProtocolConstant.ESC_VAL;
        m_commandCodeArray=null;
        m_prefixDataArray=null;
        m_dataArray=null;
        m_tempPacketArray=null;
        
    }

    /**
     * Each non-null array is copied into a new array, so later edits to that object do not reach
     * this one; null stays null.
     */
    private void load(Data_BP80 that) {
       
        this.m_ESC=that.m_ESC;
       
        if(that.m_commandCodeArray==null)
        {
            this.m_commandCodeArray=null;
        }
        else
        {
            this.m_commandCodeArray=new byte[that.m_commandCodeArray.length];
            System.arraycopy(that.m_commandCodeArray, 0, this.m_commandCodeArray, 0, that.m_commandCodeArray.length);
        }
        
        if(that.m_prefixDataArray==null)
        {
            this.m_prefixDataArray=null;
        }
        else
        {
            this.m_prefixDataArray=new byte[that.m_prefixDataArray.length];
            System.arraycopy(that.m_prefixDataArray, 0, this.m_prefixDataArray, 0, that.m_prefixDataArray.length);
        }
        
        if(that.m_dataArray==null)
        {
            this.m_dataArray=null;
        }
        else
        {
            this.m_dataArray=new byte[that.m_dataArray.length];
            System.arraycopy(that.m_dataArray, 0, this.m_dataArray, 0, that.m_dataArray.length);
        }
    }

    /**
     * Null pieces count as length 0. The order is ESC, command, prefix, data, which differs from
     * the field order. For example, command {'B'}, no prefix and data {'1'} give 0x1B 0x42 0x31,
     * three bytes.
     */
    private void load2tempPacket() {
        int length_prefixData=(this.m_prefixDataArray==null)?0:this.m_prefixDataArray.length;
        int length_commandArray=(this.m_commandCodeArray==null)?0:this.m_commandCodeArray.length;
        int length_data=(this.m_dataArray==null)?0:this.m_dataArray.length;
        int length_total=1+length_prefixData+length_commandArray+length_data;
        this.m_tempPacketArray=new byte[length_total];
        
        int byteCount=0;
        // The constant ESC_VAL is written here, not the m_ESC field.
        this.m_tempPacketArray[byteCount++]=BTPrinterProtocolConstant.ESC_VAL;
        // A missing command only logs a warning; the packet is still built from ESC and any other
        // pieces.
        if (length_commandArray==0)
            Logger.w(m_className,"m_commandCodeArray is NULL");
        else
        {
            System.arraycopy(this.m_commandCodeArray,0,this.m_tempPacketArray,byteCount,length_commandArray);
            byteCount+=length_commandArray;    
        }
        if (length_prefixData>0)
        {
            System.arraycopy(this.m_prefixDataArray,0,this.m_tempPacketArray,byteCount,length_prefixData);
            byteCount+=length_prefixData;    
        }
        if (length_data>0)
        {
            System.arraycopy(this.m_dataArray,0,this.m_tempPacketArray,byteCount,length_data);
            byteCount+=length_data;
        }
    }

    public void refresh() {
        load2tempPacket();
    }

    /**
     * Returns the internal array itself, so callers see the same array until the next call
     * replaces it.
     */
    @Override
    public byte[] getPacket() {
        refresh();
        return this.m_tempPacketArray;
    }

}
