/*
 * Holds a socket's input and output streams. Callers set them, and subclasses read them through
 * protected fields. Both start as null until their setters run.
 */
package com.ralrero.lib.socket;

import com.ralrero.lib.Logger;

import java.io.InputStream;
import java.io.OutputStream;

public class SocketBaseClass
{
	private static final String m_className= "SocketBaseClass"; 
	
	public SocketBaseClass()
	{
		initBase();
	}
	private void initBase()
	{
		m_socketInputStream= null;
		m_socketOutputStream= null;
	}

	protected InputStream m_socketInputStream;
	public void setInputStream(InputStream iStream)
	{
		m_socketInputStream= iStream;
	}
	/**
	 * Logs an error when no input stream has been set, but still returns the null.
	 */
	public InputStream getInputStream()
	{
		if(m_socketInputStream==null)
		{
			Logger.e(m_className, "m_socketInputStream is NULL");
		}
		return m_socketInputStream;
	}

	
	protected OutputStream m_socketOutputStream;
	public void setOutputStream(OutputStream oStream)
	{
		m_socketOutputStream= oStream;
	}
	public OutputStream getOutputStream()
	{
		return m_socketOutputStream;
	}
}
