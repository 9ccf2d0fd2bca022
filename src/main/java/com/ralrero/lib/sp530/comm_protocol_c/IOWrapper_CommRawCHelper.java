/*
 * Routes the raw comm helper's reads, writes and stream clearing through an IOWrapper_base instead
 * of the InputStream and OutputStream of the base class. comm_start stores the wrapper and wakes
 * threads waiting on s_comm_inst, then runs the common start, whose worker thread clears the
 * stream and calls _readData in a loop; the overrides dereference m_iowrapper, so it must be set
 * first.
 */
package com.ralrero.lib.sp530.comm_protocol_c;

import com.ralrero.lib.Logger;
import com.ralrero.lib.iowrapper.IOWrapper_base;

/*
 * you need this wrapper if need use CommRawCHelper at Android level extensively, 
 * else directly use CommRawCHelper with InputStream and OutputStream  
 */

public class IOWrapper_CommRawCHelper extends CommRawCHelper {
    
    /*
     * Attribute
     */
    private static final String m_className = "IOWrapper_CommRawCHelper";
	
	//1. Singleton
	private static IOWrapper_CommRawCHelper m_inst = null;
    public static IOWrapper_CommRawCHelper getInstance(boolean bForceNew){
    	if(bForceNew){
    		m_inst = null;
    	}
    	
    	return getInstance();
    }
	
	public static IOWrapper_CommRawCHelper getInstance(){
		 if(m_inst == null){
			 m_inst = new IOWrapper_CommRawCHelper();
		 }
		 
		 return m_inst;
	 }

	private IOWrapper_base m_iowrapper = null;
	public void setIO(IOWrapper_base iowrapper){
		m_iowrapper = iowrapper;
		
        synchronized(s_comm_inst){        
        	//for Android, notify io is ready
            s_comm_inst.notifyAll();
        }		
	}

	@Override
	protected boolean _readData(final T_BUFClass buf) {
		boolean bRead = false;
		
		if(buf==null){
			Logger.w(m_className, "_readData, buf is null");
			
			return bRead;
		}
		
		// Appends after the kept bytes: with d_offset 60, d_len 10 and a 1024-byte s_buf, data
		// lands at index 70 and at most 954 bytes are requested.
		final int len_keep = buf.d_offset + buf.d_len;
		final int len_available = buf.s_buf.length - len_keep;
		if(len_available<=0){
			Logger.w(m_className, "_readData, len_available(" + len_available + ")<=0");
			
			return bRead;
		}
		
		final byte[] readData = m_iowrapper.readData(len_available);
		// A null read leaves d_len unchanged and returns false, so the worker retries with the
		// same buffer.
		if(readData!=null){
			System.arraycopy(readData, 0, buf.s_buf, len_keep, readData.length);
			buf.d_len += readData.length;
			
			bRead = true;
		}
 		
		return bRead;
	}


	@Override
	protected boolean _writeData(final byte[] buf) {
		boolean bWrite = false;
		
		if(buf==null){
			Logger.w(m_className, "_writeData, buf is null");
			
			return bWrite;
		}
		
		bWrite = m_iowrapper.writeData(buf) ;
	
        return bWrite;        
	}


	@Override
	protected void _processClearStream() {
        m_iowrapper.clearReadStream();
	}

	//============================
	public int comm_start(IOWrapper_base iowrapper){
    	this.setIO(iowrapper);
    	
    	final int iRet = this.comm_start_baseCommon();
    	
    	return iRet;
	}
	
}
