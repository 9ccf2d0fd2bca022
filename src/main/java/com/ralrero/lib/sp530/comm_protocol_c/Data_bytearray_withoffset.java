package com.ralrero.lib.sp530.comm_protocol_c;

/*
 * 
 * Remark: handle data with offset in byte array  
 */
public class Data_bytearray_withoffset {
    // Buffer data pointer
    public byte[] m_data;
    
    // Data offset
    public int m_offset;

    public Data_bytearray_withoffset() {
        super();
        
        m_data = null;
        
        m_offset = 0;
    }
    
    /**
     * Stores the array reference itself, so later writes to buf show through here.
     */
    public void setBufferPointer(final byte[] buf, int offset){
        
        m_data = buf;
        
        m_offset = offset;
    }
    
}
