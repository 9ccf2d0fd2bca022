/*
 * Byte-level I/O contract: discard or count pending input, read with a length cap or a wait time
 * with progress callback, and write a buffer.
 */
package com.ralrero.lib.iowrapper;

import com.ralrero.lib.Callback;

public interface IOWrapperInterface {
	public int clearReadStream();
	public int getReadStreamAvailableValue();
	public byte[] readData(int maxLength);
	public byte[] readDataWithWaitTime(long waitTimeInMs, Callback<Object> cb_progressText);
	public boolean writeData(byte[] buf);
}
