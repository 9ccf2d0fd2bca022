package com.ralrero.lib.io;

import com.ralrero.lib.ByteHexHelper;
import com.ralrero.lib.IOStreamHelper;
import com.ralrero.lib.Logger;
import com.ralrero.lib.data.Data_readBuffer;

import java.io.InputStream;

public class IONonBlockingReadThread extends Thread {
	private static final String m_className = "IONonBlockingReadThread";
	//the max buffer size
	public static final int MAX_BUFFER_SIZE = 8192;
 	//must be a valid one when creating this thread
	private InputStream m_is; 
	//cancel flag
	private boolean m_bCancel;
	//read buffer
	private Data_readBuffer m_readBuf;
	//output buffer
	private Data_readBuffer m_outBuf;
	
	/**
	 * Constructor
	 */
	public IONonBlockingReadThread(InputStream is) {
		// init() resets m_is to null, so the stream must be assigned after it.
		init();
		m_is = is;
	}
	
	/**
	 * Private initiation method, do all setup here
	 */
	private void init() {
		m_bCancel = false;
		m_is = null;
		// Both buffers share one capacity, so read bytes move only when all of them fit in the
		// free part of m_outBuf.
		m_readBuf = new Data_readBuffer(MAX_BUFFER_SIZE);
		m_outBuf = new Data_readBuffer(MAX_BUFFER_SIZE);
	}
	
	/**
	 * reset this to ready for use state
	 */
	public void reset() {
		// Both are cleared under the read buffer's lock, which a fetch also holds, so no stale
		// bytes move into the cleared output buffer.
		synchronized(m_readBuf) {
			//clear the output buffer
			synchronized(m_outBuf) {
				m_outBuf.m_countRead = 0;
			}

			//clear the read buffer 
			m_readBuf.m_countRead = 0;
			m_readBuf.notify();
		}
	}
	
	/**
	 * get the available read byte number
	 */
	public int available() {
		int countRead = 0;
		synchronized(m_outBuf) {
			countRead = m_outBuf.m_countRead;
		}
		return countRead;
	}
	
	/**
	 * set the InputStream
	 */
	public void setInputStream(InputStream is) {
		m_is = is;
	}
	
	/**
	 * read all from the output buffer
	 */
	public byte[] read() {
		return read(-1);
	}
	
	/**
	 * read from the output buffer
	 */
	public byte[] read(int max_readLength) {
		byte[] buf = null;
		if( max_readLength == 0 ) return buf;
		synchronized(m_outBuf) {
			if( m_outBuf.m_countRead > 0 ) {
				int len = m_outBuf.m_countRead;
				if( max_readLength > 0 && max_readLength < len ) {
					len = max_readLength;
				}
				buf = new byte[len];
				System.arraycopy(m_outBuf.m_bufRead, 0, buf, 0, len);
				//move the unread bytes to the start of the buffer
				System.arraycopy(m_outBuf.m_bufRead, len, m_outBuf.m_bufRead, 0, m_outBuf.m_countRead - len);
				m_outBuf.m_countRead -= len;
			}
		}
		// Freed space may now hold the pending read bytes, so the waiting run loop is woken.
		synchronized(m_readBuf) {
			m_readBuf.notify();
		}
		return buf;
	}
	
	@Override
	public void run() {
		IOStreamHelper instIOStreamHelper = IOStreamHelper.getInstance();
		boolean bRead;
		
		while( true ) {
			if( m_bCancel ) {
				Logger.v(this.m_className, "run, m_bCancel is true");
				return;
			}
			if( this.isInterrupted() ) {
				Logger.v(this.m_className, "run, interrupt is true");
				return;
			}
			// Leftover bytes mean m_outBuf lacked room. Wait for read() or reset() to notify, then
			// restart the loop so the cancel and interrupt checks run again. The fetch runs under
			// the same lock as the wait, so a notify cannot fall between the two.
			synchronized(m_readBuf) {
				//first fetch the existing data from the m_readBuf
				fetchRead2OutBuffer();
				if( m_readBuf.m_countRead > 0 ) {
					try {
						Logger.i(this.m_className, "wait");
						m_readBuf.wait();
						continue;
					}
					catch(InterruptedException irrex) {
						Logger.w(this.m_className, "InterruptedException irrex: " + irrex.toString());
						// Restores the interrupt flag, which the catch cleared, so the check at
						// the top of the loop ends the thread.
						interrupt();
					}
				}
			}
			//double check it again
			if( m_readBuf.m_countRead > 0 ) {
				Logger.w(this.m_className, "m_readBuf.m_countRead(" + m_readBuf.m_countRead + ")>0");
				continue;
			}

			bRead = instIOStreamHelper.readData_IOStreamMethod(m_is, m_readBuf);
			if( bRead ) {
				fetchRead2OutBuffer();
			}
		}
	}
	
	/**
	 * Fetch the read buffer to output buffer
	 */
	public void fetchRead2OutBuffer() {
		synchronized(m_readBuf) {
			if( m_readBuf.m_countRead > 0 ) {
				ByteHexHelper instByteHexHelper = ByteHexHelper.getInstance();
				String strHex = instByteHexHelper.bytesArrayToHexString(m_readBuf.m_bufRead, 0, m_readBuf.m_countRead);
				Logger.v(this.m_className, "readData, readCount; " + m_readBuf.m_countRead + ", strHex: " + strHex);
				synchronized(m_outBuf) {
					int n_remain = MAX_BUFFER_SIZE - m_outBuf.m_countRead;
					if( n_remain >= m_readBuf.m_countRead ) {
						System.arraycopy(m_readBuf.m_bufRead, 0, m_outBuf.m_bufRead, m_outBuf.m_countRead, m_readBuf.m_countRead);
						m_outBuf.m_countRead += m_readBuf.m_countRead;
						m_readBuf.m_countRead = 0;
					}
				}
			}
		}
	}
	
    /**
     * Stop the reading thread
     */
    public void cancel() {
    	m_bCancel = true;
    	// The interrupt also wakes a run loop blocked in m_readBuf.wait().
    	interrupt();
    }
}
