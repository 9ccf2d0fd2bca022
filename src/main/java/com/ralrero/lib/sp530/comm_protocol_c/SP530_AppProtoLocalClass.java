/*
 * Adapts the channel operations of SP530_AppProtoBaseClass to a local peer and chooses per channel
 * by the m_bUseSSL flag of its T_TCP_ContextClass. Plain channels are marked connected at once and
 * carry no data through this class. SSL channels are redirected to a loopback SSL server
 * registered with SSLServerHelper and then use the base class's _tcp_read, _tcp_write and
 * _tcp_connect. Contexts live in the shared m_sTcpContext map that reload_allTcpContext rebuilds,
 * and connect, read and write fail when a channel has no context.
 */
package com.ralrero.lib.sp530.comm_protocol_c;

import com.ralrero.lib.Callback;
import com.ralrero.lib.Logger;
import com.ralrero.lib.sp530.constant.CommConstant;
import com.ralrero.lib.tcpip.SSLServerHelper;
import com.ralrero.lib.tcpip.data.Data_SSLServerLocal;
import com.ralrero.lib.tcpip.data.Data_tcpip_v4;

public class SP530_AppProtoLocalClass extends SP530_AppProtoBaseClass {
	
	// variable -----
	private static final String m_className = "SP530_AppProtoLocalClass";
	
	
	public SP530_AppProtoLocalClass() {
		super();
		init();
	}
	
	private void init() {		
		// nothing
	}
	
	// TCP - read
	@Override
	public synchronized T_BUFClass read(byte a_proto_ch, int max_readbyte_length) {
		// Synchronized on the instance, so reads and writes on this object never overlap; returns
		// null when the channel has no context.
		String fnName = "read";
		
		T_BUFClass buf = null;
		// Turns the signed byte into an unsigned channel number, so (byte)0x80, which is -128,
		// becomes 128.
		int proto_ch = a_proto_ch & 0x000000ff;

		T_TCP_ContextClass tcpContext = getTCPContextClass(a_proto_ch);
		if (tcpContext == null) {
		  Logger.w(m_className, "read connect, tcp_context is null");
		  return buf;
		}
		
		boolean bUseSSL = tcpContext.m_bUseSSL;
		// A channel without SSL is never read from, so its read always yields null.
		if (!bUseSSL) {
			buf = null;
		}
		else if (tcpContext.m_bUseSSL) // is SSL
		{
			buf = _tcp_read(proto_ch, max_readbyte_length);
		}
		
		return  buf;
	}
	
	// TCP - write
	@Override
	public synchronized boolean write(byte a_proto_ch, byte[] buf) {
		String fnName = "write";
		
		boolean bWrite = false;
		int proto_ch = a_proto_ch & 0x000000ff;

		T_TCP_ContextClass tcpContext = getTCPContextClass(a_proto_ch);
		if (tcpContext == null) {
		  Logger.w(m_className, "write connect, tcp_context is null");
		  return bWrite;
		}
		
		boolean bUseSSL = tcpContext.m_bUseSSL;
		// Without SSL the data is passed nowhere, yet the call still reports true.
		if (!bUseSSL) {
			bWrite = true;
		}
		else // is SSL
		{
			bWrite = _tcp_write(proto_ch, buf);
		}
		
		return  bWrite;
	}

	@Override
	public SP530_AppProtoBlockingReadBaseThread createBlockingReadThread(byte a_proto_ch, Object obj, int max_readbyte_length, Callback<Object> cb_readNotify) {
		int proto_ch = a_proto_ch & 0x000000ff;
		
		SP530_AppProtoBlockingReadBaseThread m_threadInst = null;
		{
			T_TCP_ContextClass tcpContext = getTCPContextClass(a_proto_ch);
			
			// Only an SSL channel gets a blocking read thread; a missing context or a plain
			// channel returns null, which callers must handle.
			if (tcpContext != null && tcpContext.m_bUseSSL) { // is SSL
				m_threadInst = new SP530_AppProtoBlockingReadTcpThread(proto_ch, obj, max_readbyte_length, cb_readNotify);
			}
		}
		
		String fnName = "(LOCAL) createBlockingReadThread";
		Logger.i(m_className, fnName + " proto_ch: " + proto_ch);
		
		return m_threadInst;
	}
	
	/**
	 * Completes a plain connect synchronously: the state becomes connected before logging and
	 * before cb runs, and the result is always true.
	 */
	private boolean connect_NOSSL(byte a_proto_ch, T_TCP_ContextClass tcpContext, Callback<Object> cb) {
		Logger.i(m_className, "connect_NOSSL");
		
		int proto_ch = a_proto_ch & 0x000000ff;

		// change state
		setStateConnected(a_proto_ch);
		
		// logging
		String strText = "CONNECTED (LOCAL), proto_ch: " + proto_ch;
		
		Data_tcpip_v4 objTcpipVFour = null;
		if (tcpContext != null) {
			if (tcpContext.m_dataTcpIp != null) {
				objTcpipVFour = tcpContext.m_dataTcpIp;
				strText += ", connect: " + objTcpipVFour.getPrintInfoString();
			}
		}
		Logger.i(m_className, strText);
		
		// callback
		if (cb != null) {
			try {
				cb.setParameter(objTcpipVFour);
				cb.call();
			}
			catch (Exception ex) {
				Logger.w(m_className, "connect (LOCAL), callback exception ex: " + ex.toString());
			}					
		}
		
		return true;
	}
	
	/**
	 * Starts an asynchronous connect to the loopback SSL server; true only means the attempt was
	 * started, and the outcome arrives later through cb_internal.
	 */
	private boolean connect_SSL(final byte a_proto_ch, final T_TCP_ContextClass tcpContext, Callback<Object> cb) {
		Logger.i(m_className, "connect_SSL");
		
		String fnName = "connect";
		
		boolean bRunConnect = false;
		
		final int proto_ch = a_proto_ch & 0x000000ff;
		
		// check tcpContext first
		if (tcpContext == null) {
			Logger.w(m_className, fnName + " connect, tcp_context is null");
			setStateDisconnected(a_proto_ch);
			return bRunConnect;
		}

		// copy from tcpContext
		final byte[] currentLocalIP = new byte[4];
		// The original address and port are saved before the context is overwritten with the
		// loopback mapping below, so cb_internal can put them back; the context must hold at least
		// four address bytes.
		System.arraycopy(tcpContext.m_dataTcpIp.m_ipByteList, 0, currentLocalIP, 0, currentLocalIP.length);
		final int currentPort = tcpContext.m_dataTcpIp.m_port;
		
		// callback wrap
		Callback<Object> cb_internal = new Callback<Object>(){
			@Override 
			public Void call() throws Exception {
				// Runs when _tcp_connect finishes; a Data_tcpip_v4 parameter counts as success,
				// and anything else, including null, counts as failure.
				boolean bConnected = false;

				final Object obj = this.getParameter(); 

				if (obj instanceof Data_tcpip_v4) {
					Data_tcpip_v4 dataTcpIp = (Data_tcpip_v4) obj;

					// restore the original address on the connected data
					dataTcpIp.setIP(currentLocalIP);
					dataTcpIp.setPort(currentPort);

					setStateConnected(a_proto_ch);
					bConnected = true;
				}
				else {
					// On failure the saved address is written back into the context itself, so a
					// later connect starts from the real peer again.
					Logger.w(m_className, "connect obj is NOT instanceof Data_tcpip_v4");

					// the context gets its original address back after a failed connect too
					tcpContext.m_dataTcpIp.setIP(currentLocalIP);
					tcpContext.m_dataTcpIp.setPort(currentPort);

					setStateDisconnected(a_proto_ch);
					bConnected = false;
				}

				// print message
				Logger.i(m_className, (bConnected ? "CONNECTED" : "DISCONNECTED") + " (LOCAL), proto_ch: " + proto_ch + " " + (tcpContext == null ? "" : ", SSL: " + tcpContext.m_bUseSSL));

				// callback
				if (cb != null) {
					try {
						cb.setParameter(obj);
						cb.call();
					}
					catch (Exception ex) {
						Logger.w(m_className, "connect (LOCAL), callback exception ex: " + ex.toString());
					}					
				}

				return null;
			}
		};

		// do connect
		String strText = "CONNECTING (LOCAL), proto_ch: " + proto_ch;
		if (tcpContext != null) {
			if (tcpContext.m_dataTcpIp != null) {
				Data_tcpip_v4 objTcpipVFour = tcpContext.m_dataTcpIp;
				strText += ", connect: " + objTcpipVFour.getPrintInfoString();
			}
		}
		Logger.i(m_className, strText);

		// map to local host SSL server
		{
			final byte[] mappedLocalIP = {(byte)127,0,0,1};
			tcpContext.m_dataTcpIp.setIP(mappedLocalIP);

			// map port
			SSLServerHelper instSSLServerHelper = SSLServerHelper.getInstance();

			// The port comes from the server entry stored under LOCAL_COMMON; with no such entry
			// the original port is kept.
			final Object obj = instSSLServerHelper.m_sslServerHash.get("LOCAL_COMMON");
			if (obj != null) {
				Data_SSLServerLocal dataSSLServerLocal = (Data_SSLServerLocal) obj;
				final int mappedPort = dataSSLServerLocal.m_port;
				tcpContext.m_dataTcpIp.setPort(mappedPort);
			}	
		}
		
		_tcp_connect(proto_ch, tcpContext.m_dataTcpIp, cb_internal);

		bRunConnect = true;
		
		return bRunConnect;
	}

	/**
	 * Looks up the context once and dispatches on m_bUseSSL; a missing context sets the channel
	 * disconnected and returns false.
	 */
	@Override
	public boolean connect(byte a_proto_ch, boolean bReadBlockingMode, Callback<Object> cb) {
		String fnName = "connect";
		
		boolean bRunConnect = false;
		
		// check tcpContext first
		T_TCP_ContextClass tcpContext = getTCPContextClass(a_proto_ch);
		if (tcpContext == null) {
			Logger.w(m_className, fnName + " connect, tcp_context is null");
			setStateDisconnected(a_proto_ch);
			return bRunConnect;
		}

        boolean bUseSSL = tcpContext.m_bUseSSL;
		if (!bUseSSL) { // is NOT SSL
			return connect_NOSSL(a_proto_ch, tcpContext, cb);
		}
		else { // is SSL
			return connect_SSL(a_proto_ch, tcpContext, cb);
		}
	}
	
	/**
	 * Logs and resets the context only when the channel was not already disconnected, but always
	 * asks the base class to close the channel, always ends disconnected and returns true.
	 */
	@Override
	public boolean disconnect(byte a_proto_ch) {
		int proto_ch = a_proto_ch & 0x000000ff;

		boolean bDisconnected = isStateDisconnected(a_proto_ch);
		if (!bDisconnected) {
			String strText = "DISCONNECT (LOCAL), proto_ch: " + proto_ch;
			T_TCP_ContextClass tcpContext = getTCPContextClass(a_proto_ch);
			if (tcpContext != null) {
				if (tcpContext.m_dataTcpIp != null) {
					Data_tcpip_v4 objTcpipVFour = tcpContext.m_dataTcpIp;
					strText += ", disconnect: " + objTcpipVFour.getPrintInfoString();
				}
				tcpContext.reset();
			}
			Logger.i(m_className, strText);
		}		

		{
			_tcp_disconnect(proto_ch, null);
		}

		setStateDisconnected(a_proto_ch);
		
		return true;
	}
	
	/**
	 * Only the base class teardown runs here, with no _tcp_disconnectAll call, unlike the TCP
	 * variant.
	 */
	@Override
	public void disconnectAll() {
		super.disconnectAll();
	}

	// [method] reload_allTcpContext
	public void reload_allTcpContext() {
		// Replaces every context with a fresh one: for a maximum of N the loop fills keys 0 to
		// N-2, so a maximum of 8 gives seven contexts for channels 0 through 6.
		final int MCP_CH_MAX = CommConstant.MCP.K_MaxMcpCh_eight;

		if (m_sTcpContext.size() > 0) {
			m_sTcpContext.clear();
		}

		for (int mcp_ch = 1; mcp_ch < MCP_CH_MAX; mcp_ch++) {
			int proto_ch = mcp_ch - 1;
			m_sTcpContext.put(proto_ch, new T_TCP_ContextClass());
		}
	}
	
}
