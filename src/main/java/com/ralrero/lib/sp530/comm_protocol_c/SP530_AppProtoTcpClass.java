/*
 * Runs the channel operations of SP530_AppProtoBaseClass straight over TCP, with no SSL choice and
 * no address mapping. Reads, writes and connects go directly to the base class's _tcp_ methods. An
 * asynchronous connect reports back through a wrapping callback that sets the channel state before
 * the caller's callback runs. Contexts in the shared m_sTcpContext map come from
 * reload_allTcpContext and must be present for connect.
 */
package com.ralrero.lib.sp530.comm_protocol_c;

import com.ralrero.lib.Callback;
import com.ralrero.lib.Logger;
import com.ralrero.lib.sp530.constant.CommConstant;
import com.ralrero.lib.tcpip.data.Data_tcpip_v4;

public class SP530_AppProtoTcpClass extends SP530_AppProtoBaseClass {
	
	// variable -----

	private static final String m_className = "SP530_AppProtoTcpClass";
	
	public SP530_AppProtoTcpClass() {
		super();
		init();
	}
	
	private void init() {		
		// nothing
	}
	
	// TCP - read
	@Override
	public synchronized T_BUFClass read(byte a_proto_ch, int max_readbyte_length) {
		// Synchronized on the instance; the channel is masked to the range 0 to 255 and the base
		// class read result is returned as is.
		T_BUFClass buf = null;

		int proto_ch = a_proto_ch & 0x000000ff;
		buf = _tcp_read(proto_ch, max_readbyte_length);

		return  buf;
	}
	
	// TCP - write
	@Override
	public synchronized boolean write(byte a_proto_ch, byte[] buf) {
		boolean bWrite = false;
		int proto_ch = a_proto_ch & 0x000000ff;
			
		// TCP just send
		bWrite = _tcp_write(proto_ch, buf);
		
		return  bWrite;
	}
	
	@Override
	public void disconnectAll() {
		super.disconnectAll();

		// After the base class teardown, the base class's _tcp_disconnectAll also runs.
		_tcp_disconnectAll();	
	}
	
	@Override
	public SP530_AppProtoBlockingReadBaseThread createBlockingReadThread(byte a_proto_ch, Object obj, int max_readbyte_length, Callback<Object> cb_readNotify) {
		String fnName = "(TCP) createBlockingReadThread";
		int proto_ch = a_proto_ch & 0x000000ff;

		Logger.i(m_className, fnName + " proto_ch: " + proto_ch);
		
		SP530_AppProtoBlockingReadBaseThread m_threadInst = null;
        {
            // Unlike the LOCAL variant, a blocking read thread is created for every channel,
            // whether or not it has a context.
            m_threadInst = new SP530_AppProtoBlockingReadTcpThread(proto_ch, obj, max_readbyte_length, cb_readNotify);
        }
		
		return m_threadInst;
	}
		
	/**
	 * Returns true as soon as the attempt is started and false only when the context is missing;
	 * the outcome reaches cb later through cb_internal.
	 */
	@Override
	public boolean connect(byte a_proto_ch, boolean bReadBlockingMode, Callback<Object> cb) {
		String fnName = "connect";
		
		boolean bRunConnect = false;
		
		int proto_ch = a_proto_ch & 0x000000ff;
		
		// check tcpContext first
		T_TCP_ContextClass tcpContext = getTCPContextClass(a_proto_ch);
		if (tcpContext == null) {
			Logger.w(m_className, fnName + " connect, tcp_context is null");
			setStateDisconnected(a_proto_ch);
			return bRunConnect;
		}
		
		// callback wrap
		Callback<Object> cb_internal = new Callback<Object>(){
			@Override 
			public Void call() throws Exception {
				// Success means the connect result is a Data_tcpip_v4; anything else, including
				// null, sets the channel disconnected.
				boolean bConnected = false;

				final Object obj = this.getParameter();
	
				if (obj instanceof Data_tcpip_v4) {
					setStateConnected(a_proto_ch);
					bConnected = true;
				}
				else {
					Logger.w(m_className, "connect obj is NOT instanceof Data_tcpip_v4");

					setStateDisconnected(a_proto_ch);
					bConnected = false;
				}

				// print message
				Logger.i(m_className, (bConnected ? "CONNECTED" : "DISCONNECTED") + " (TCP), proto_ch: " + proto_ch + " " + (tcpContext == null ? "" : ", SSL: " + tcpContext.m_bUseSSL));

				// callback
				if (cb != null) {
					// The caller's callback gets the raw result, and its exceptions are only
					// logged, so the state set above stays.
					try {
						cb.setParameter(obj);
						cb.call();
					}
					catch (Exception ex) {
						Logger.w(m_className, "connect (TCP), callback exception ex: " + ex.toString());
					}
				}

				return null;
			}
		};
		
		// do connect
		String strText = "CONNECTING (TCP), proto_ch: " + proto_ch;
		if (tcpContext != null) {
			if (tcpContext.m_dataTcpIp != null) {
				Data_tcpip_v4 objTcpipVFour = tcpContext.m_dataTcpIp;
				strText += ", connect: " + objTcpipVFour.getPrintInfoString();
			}
		}
		Logger.i(m_className, strText);
				
		_tcp_connect(proto_ch, tcpContext.m_dataTcpIp, cb_internal);
			
		bRunConnect = true;
		
		return bRunConnect;
	}
	
	@Override
	public boolean disconnect(byte a_proto_ch) {
		int proto_ch = a_proto_ch & 0x000000ff;
		
		boolean bDisconnected = isStateDisconnected(a_proto_ch);
		// The context is reset and logged only when the channel was not already disconnected; the
		// _tcp_disconnect call and the disconnected state follow in every case, and the result is
		// always true.
		if (!bDisconnected) {
			String strText = "DISCONNECT (TCP), proto_ch: " + proto_ch;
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

	// [method] reload_allTcpContext
	public void reload_allTcpContext() {
		// Clears and refills the contexts with keys 0 to N-2 for a maximum N, so a maximum of 8
		// leaves seven channels, 0 through 6.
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
