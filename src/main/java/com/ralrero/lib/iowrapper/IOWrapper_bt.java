/*
 * Adapts a BluetoothSocketClass to the IOWrapperInterface byte I/O contract. Each call fetches the
 * socket's input or output stream at call time, so no stream is cached between calls. Reads and
 * writes are delegated to the IOStreamHelper singleton. Every method first checks for a null
 * socket holder and returns 0, null or false instead of throwing.
 */
package com.ralrero.lib.iowrapper;

import com.ralrero.lib.ByteHexHelper;
import com.ralrero.lib.Callback;
import com.ralrero.lib.IOStreamHelper;
import com.ralrero.lib.Logger;
import com.ralrero.lib.bluetooth.BluetoothSocketClass;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOWrapper_bt extends IOWrapper_base {
	private static final String m_className = "IOWrapper_bt";

	/**
	 * May be null; each method checks it before touching the streams.
	 */
	protected BluetoothSocketClass m_btSocketClass;
	
	/**
	 * Constructor
	 * @param btSocketClass
	 */
	public IOWrapper_bt(BluetoothSocketClass btSocketClass) {
		m_btSocketClass = btSocketClass;
	}
	
	@Override
	public int clearReadStream() {
		// Total bytes discarded; stays 0 when there is no socket holder or stream, and becomes -1
		// after an IOException.
		int countClearByte = 0;
		if( m_btSocketClass == null ) return countClearByte;
		InputStream is = m_btSocketClass.getInputStream();
		int iISAvailable = 0;
		try {
			if( is == null ) {
				Logger.e(this.m_className, "clearReadStream, InputStream is NULL");
			}
			else {
				iISAvailable = is.available();
				byte[] readBuffer = null;
				int n_loop = 0;
				// Drains until available() reports nothing pending, so bytes arriving after that
				// last check are kept. Each pass sizes the buffer to the current available count,
				// e.g. 12 pending bytes give a 12-byte read that is logged as hex.
				while( iISAvailable > 0 ) {
					n_loop++;
					readBuffer = new byte[iISAvailable];
					iISAvailable = is.read(readBuffer);
					countClearByte += iISAvailable;
					ByteHexHelper instByteHexHelper = ByteHexHelper.getInstance();
					String strHex = instByteHexHelper.bytesArrayToHexString(readBuffer);
					Logger.i(this.m_className, "clearReadStream, strHex: " + strHex);
					Logger.i(this.m_className, "clearReadStream, loop: " + n_loop+ ", byte cleared: " + iISAvailable);
					iISAvailable = is.available();
				}
			}
		} catch (IOException ex) {
			Logger.e(this.m_className, "clearReadStream excepton: " + ex.toString());
			countClearByte = -1;
		}
		Logger.i(this.m_className, "clearReadStream, byte cleared: " + countClearByte);
		return countClearByte;
	}
	
	
	@Override
	public int getReadStreamAvailableValue() {
		int val = 0;
		if( m_btSocketClass == null ) return val;
		InputStream is = m_btSocketClass.getInputStream();
		if( is == null ) {
			Logger.e(this.m_className, "getReadStreamAvailableValue, m_is is NULL");
			return val;
		}
		try {
			val = is.available();
		} catch (IOException ex_io) {
			// Returns -1 so callers can tell a failed query from an empty stream, which gives 0.
			val = -1;
		}
		return val;
	} 
	

	@Override
	public byte[] readData(int maxLength) {
		if( m_btSocketClass == null ) return null;
		InputStream is = m_btSocketClass.getInputStream();
		IOStreamHelper instIOStreamHelper = IOStreamHelper.getInstance();
		byte[] readData = instIOStreamHelper.readData_IOStreamMethod(is, maxLength);
		return readData;
	}
	
	
	
	@Override
	public byte[] readDataWithWaitTime(long waitTimeInMs, Callback<Object> cb_progressText) {
		if( m_btSocketClass == null ) return null;
		InputStream is = m_btSocketClass.getInputStream();
		IOStreamHelper instIOStreamHelper = IOStreamHelper.getInstance();
		byte[] buf = instIOStreamHelper.readDataWithWaitTime_IOStreamMethod(
				is, waitTimeInMs, cb_progressText);
		return buf;
	}
	
	
	@Override
	public boolean writeData(byte[] buf) {
		if( m_btSocketClass == null ) return false;
		OutputStream os = m_btSocketClass.getOutputStream();
		IOStreamHelper instIOStreamHelper = IOStreamHelper.getInstance();
		boolean bWrite = instIOStreamHelper.writeData(os, buf);
		return bWrite;
	}

}
