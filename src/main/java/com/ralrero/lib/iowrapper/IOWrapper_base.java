/*
 * Abstract base that redeclares every IOWrapperInterface method as abstract, so a concrete wrapper
 * such as the Bluetooth one extends it and must supply each operation itself.
 */
package com.ralrero.lib.iowrapper;

import com.ralrero.lib.Callback;

public abstract class IOWrapper_base implements IOWrapperInterface {
	@Override
	public abstract int clearReadStream();
	
	@Override
	public abstract int getReadStreamAvailableValue();
	
	@Override
	public abstract byte[] readData(int maxLength);
	
	@Override
	public abstract byte[] readDataWithWaitTime(long waitTimeInMs, Callback<Object> cb_progressText);
	
    @Override
	public abstract boolean writeData(byte[] buf);

}
