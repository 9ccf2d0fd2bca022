/*
 * Lazily created shared instance that logs the current heap figures of the Java runtime, in whole
 * megabytes, through Logger.
 */
package com.ralrero.lib;

public class MemoryHelper
{
	private static final String m_className = MemoryHelper.class.getSimpleName();

	
	private static MemoryHelper m_inst = null;

	/**
	 * Passing true drops the cached instance so that a new one is built.
	 */
	public static MemoryHelper getInstance(boolean bForceNew)
	{
		if(bForceNew)
		{
			m_inst = null;
		}

		return getInstance();
	}

	public static MemoryHelper getInstance()
	{
		if(m_inst == null)
		{
			m_inst = new MemoryHelper();
		}

		return m_inst;
	}

	private MemoryHelper()
	{
		this.init();
	}

	private void init()
	{
	}

	public void logHeapSize()
	{
		final int mb = 1024 * 1024;
		Runtime runtime = Runtime.getRuntime();

		String strTmp = "";
		strTmp += "Heap utilization - Statistics [MB]";
		// Used memory is total minus free. Integer division truncates, so 3,500,000 bytes logs as
		// 3.
		strTmp += ", Used Memory: " + (runtime.totalMemory() - runtime.freeMemory()) / mb;
		strTmp += ", Free Memory: " + runtime.freeMemory() / mb;
		strTmp += ", Total Memory: " + runtime.totalMemory() / mb;
		strTmp += ", Max Memory: " + runtime.maxMemory() / mb;

		Logger.i(m_className, strTmp);
	}
}
