/*
 * Bridges an MCP multiplexed stream, driven through McpCHelper, to per-channel protocol handlers
 * held in SP530_AppProtoWrapperClass. MCP channel n maps to protocol channel n-1, and channel 0
 * carries control commands and status. app_start stores the streams, registers connectivity
 * listeners, starts MCP and launches a worker thread. Each pass of that thread handles MCP link
 * changes and channel-0 commands, sends queued network status, then moves data both ways between
 * each MCP channel and its protocol channel. The local protocol channel uses either a one-packet
 * list that the app drains with readLocalChannelBuffer or an SSL server fed by its own read
 * thread. Producers wake the worker and that read thread through one shared wakeup monitor, and
 * app_stop or freeInstance tears all of this down.
 */
package com.ralrero.lib.sp530.comm_protocol_c;

import android.content.Context;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.os.Build;

import com.ralrero.lib.ByteHexHelper;
import com.ralrero.lib.Callback;
import com.ralrero.lib.Logger;
import com.ralrero.lib.sp530.constant.CommConstant;
import com.ralrero.lib.sp530.icmp_pingHelper;
import com.ralrero.lib.sp530.receiver.SP530_ConnectivityBroadcastReceiver;
import com.ralrero.lib.sp530.receiver.SP530_NetworkCallbackForBroadcastReceiver;
import com.ralrero.lib.tcpip.SSLServerHelper;
import com.ralrero.lib.tcpip.TCPHelper;
import com.ralrero.lib.tcpip.data.Data_SSLServerLocal;
import com.ralrero.lib.tcpip.data.Data_tcpipBase;
import com.ralrero.lib.tcpip.data.Data_tcpip_v4;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Callers normally go through getInstance, while the protected constructor and hooks such as
 * mcp_start, mcp_setIO and app_start_baseCommon can be overridden by subclasses.
 */
public class SP530_AppMcpCHelper {
	private static final String m_className = "SP530_AppMcpCHelper";

	public static final String ACTION_DISCONNECTED_LOCALCHANNEL = "com.ralrero.lib.sp530.action.DISCONNECTED_LOCALCHANNEL";

    /**
     * Cap for both idle timers. The worker adds 10 ms per pass, so starting from 0 the timers
     * reach exactly 2550 after 255 passes with no traffic, which is the equality
     * app_run_main_thread tests before blocking. A cap that isn't a multiple of the 10 ms step,
     * such as 2555, would jump from 2550 to 2560 and never match.
     */
    private static final long MAXIMUM_IDLE_TIME_INMS = 2550;

    /**
     * App-level protocol ids accepted by app_start. app_start_baseCommon remaps them to the MCP
     * numbering: SOHSAR 0 becomes 1, Async 1 becomes 0, and any other value becomes 2.
     */
    private static final int K_APP_ProtoSOHSAR = 0;
    private static final int K_APP_ProtoAsync = 1;
    private static final int K_APP_MaxProto = 2;

    /**
     * Sizes of a TCP/IP connect record after the command byte. The 8 bytes are version, timeout in
     * seconds, two port bytes and four IPv4 bytes. Version 0x14 adds a protocol byte, a reserved
     * byte and two local-port bytes, for 12 in all.
     */
    private static final int DATA_LENGTH_TCPIP = 8;
    private static final int DATA_LENGTH_TCPIP_VERSION2 = 12;

    private static final byte[] DEFAULT_LOCAL_PROTOCOL_IPADDRESS_BYTEARRAY = new byte[]{127,0,0,1};


	/**
	 * Shared instance returned by getInstance; freeInstance stops it before dropping it.
	 */
	private static SP530_AppMcpCHelper m_inst = null;

	protected SP530_ConnectivityBroadcastReceiver m_instConnectivityBroadcastReceiver = null;
	private SP530_NetworkCallbackForBroadcastReceiver m_instNetworkCallback = null;

	/**
	 * Context the receiver was registered on, kept so that unregisterBroadcastReceiver uses the
	 * same one.
	 */
	private Context m_ctxForBroadcastReceiver;
	/**
	 * Registers the connectivity receiver and the network callback only when no receiver exists
	 * yet, so repeated app_start calls reuse the first registration, and bForceNew drops the old
	 * pair first. A null context registers nothing, and app_start_baseCommon then skips wiring the
	 * connectivity callback.
	 */
	private void registerBroadcastReceiver(Context context, boolean bForceNew) {
		Logger.i(m_className, "registerBroadcastReceiver");
	
		if(context==null) {
			Logger.w(m_className, "registerBroadcastReceiver, context is null");
			return;
		}
		
		if(bForceNew==true) {
			unregisterBroadcastReceiver();
		}
		
		if(m_instConnectivityBroadcastReceiver==null) {
			m_ctxForBroadcastReceiver = context;
			
			m_instConnectivityBroadcastReceiver = new SP530_ConnectivityBroadcastReceiver(m_ctxForBroadcastReceiver);

			IntentFilter filter = new IntentFilter();
			// Listens both to the platform's connectivity broadcast and to the action the
			// library's own network callback sends, so either source reaches the same receiver.
			filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			filter.addAction(SP530_NetworkCallbackForBroadcastReceiver.ACTION_CONNECTIVITY_CHANGE);
			// The filter holds the library's own action, so API 33 and later need an export flag.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				m_ctxForBroadcastReceiver.registerReceiver(m_instConnectivityBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			}
			else {
				m_ctxForBroadcastReceiver.registerReceiver(m_instConnectivityBroadcastReceiver, filter);
			}

			// Created together with the receiver, so unregisterBroadcastReceiver tears both down
			// together.
			m_instNetworkCallback = new SP530_NetworkCallbackForBroadcastReceiver();
			m_instNetworkCallback.registerConnectivityNetworkForAPI21AndUp(m_ctxForBroadcastReceiver);
		}
	}
	/**
	 * Destroys the network callback, then unregisters the receiver. The receiver and context
	 * fields are cleared only when unregisterReceiver succeeds; if it throws, they stay set and a
	 * later register call will not create a new receiver.
	 */
	private void unregisterBroadcastReceiver() {
		Logger.i(m_className, "unregisterBroadcastReceiver");
		
		if(m_ctxForBroadcastReceiver==null) {
			return;
		}
		
		if(m_instNetworkCallback!=null) {
			m_instNetworkCallback.destroy();
			m_instNetworkCallback = null;
		}
		if(m_instConnectivityBroadcastReceiver!=null) {
			try {
				m_ctxForBroadcastReceiver.unregisterReceiver(m_instConnectivityBroadcastReceiver);

				m_instConnectivityBroadcastReceiver = null;
				m_ctxForBroadcastReceiver = null;
			}
			catch(Exception ex) {
				Logger.w(m_className, "unregisterBroadcastReceiver, ex: " + ex.toString());
			}
		}
	}

	
	/**
	 * With bForceNew, the stored instance is replaced by a new one. Unlike freeInstance, the
	 * previous instance is not stopped here, so its worker thread and registrations stay as they
	 * were.
	 */
	public static SP530_AppMcpCHelper getInstance(boolean bForceNew) {
		if(bForceNew==true) {
			m_inst = null;
		}
		return getInstance();
	}
	/**
	 * Creates the instance on the first call and returns that same object until freeInstance or
	 * getInstance(true) clears it.
	 */
	public static SP530_AppMcpCHelper getInstance() {		
		if(m_inst==null) {
			m_inst = new SP530_AppMcpCHelper();
		}
		return m_inst;
	}
	public static void freeInstance() {
		Logger.i(m_className, "freeInstance");
		
		if(m_inst!=null) {
			m_inst.app_stop();
			m_inst = null;
		}
	}
	
	/**
	 * The _mcp_ methods forward to the McpCHelper singleton; some of the ones below also handle
	 * the idle timers and wakeups this class relies on.
	 */
	protected void _mcp_reset_channel(byte mcp_ch) {
		McpCHelper instMcpCHelper = McpCHelper.getInstance();
		instMcpCHelper.reset_channel(mcp_ch);
	}

	
	private void _mcp_setIO(InputStream is, OutputStream os) {
		McpCHelper instMcpCHelper = McpCHelper.getInstance();
		instMcpCHelper.setIO(is, os);
	}
	/**
	 * Hands the shared wakeup monitor to McpCHelper before starting it, and returns McpCHelper's
	 * result, which app_start_baseCommon treats as failure when negative.
	 */
	private int _mcp_start(InputStream is, OutputStream os, int a_protocol) {
		McpCHelper instMcpCHelper = McpCHelper.getInstance();

		instMcpCHelper.addWakeupObject(m_wakeup_inst.m_syncObj);

		return instMcpCHelper.mcp_start(is, os, a_protocol);
	}
	protected void _mcp_stop() {
		McpCHelper instMcpCHelper = McpCHelper.getInstance();
		instMcpCHelper.mcp_stop();
	}
	protected byte _mcp_get_max_ch() {
		McpCHelper instMcpCHelper = McpCHelper.getInstance();
		return instMcpCHelper.mcp_get_max_ch();
	}
	/**
	 * Option 1 is the default. app_do_mcp_event passes 0 when polling link state, and the
	 * TX-readiness checks pass 1.
	 */
	protected byte _mcp_get_status(byte a_ch) {
		byte a_option = 1;
		return _mcp_get_status(a_ch, a_option);
	}
	protected byte _mcp_get_status(byte a_ch, byte a_option) {		
		McpCHelper instMcpCHelper = McpCHelper.getInstance();
		return instMcpCHelper.mcp_get_status(a_ch, a_option);
	}
	/**
	 * A non-null read counts as receive traffic and zeroes the receive idle timer, which keeps the
	 * worker from entering its unbounded wait.
	 */
	protected T_BUFClass _mcp_read(byte a_ch) {
		McpCHelper instMcpCHelper = McpCHelper.getInstance();
		
		T_BUFClass pbuf = instMcpCHelper.mcp_read(a_ch);
		if(pbuf!=null) {
			synchronized(s_app_inst) {
				s_app_inst.b_nodata_rx_tmr = 0;
			}
		}
		return pbuf;
	}
	/**
	 * Every MCP write first calls wakeup, which zeroes both idle timers and notifies the threads
	 * waiting on the shared monitor before the data is handed to McpCHelper.
	 */
	protected synchronized boolean _mcp_write(T_BUFClass a_pbuf, byte a_ch) {
		wakeup();
		
		McpCHelper instMcpCHelper = McpCHelper.getInstance();
		return instMcpCHelper.mcp_write(a_pbuf, a_ch);
	}
	protected synchronized void _mcp_wakeup() {		
		McpCHelper instMcpCHelper = McpCHelper.getInstance();
		instMcpCHelper.wakeup();
	}
	

	/**
	 * Monitor shared by the worker, the SSL read thread and McpCHelper (registered in _mcp_start);
	 * wakeup notifies it.
	 */
	protected WakeupObjectClass m_wakeup_inst;
	/**
	 * Result of the last wait in the worker loop. EVENT_WAIT_FAIL stored here makes the next
	 * waitForMultipleEvents call end the loop.
	 */
	protected CommCHelper.STATUS_EVENTS m_status;	
	/**
	 * App state shared across threads: the idle timers, per-channel online flags, the queue of
	 * pending network events, the MCP channel count and the net-init flag. Timer updates lock this
	 * object.
	 */
	protected T_APP_MCPClass s_app_inst;
	/**
	 * One-packet hand-off for the local protocol channel. fetch2LocalBuffer adds only to an empty
	 * list, readLocalChannelBuffer takes from the head, and the wrapper receives this same list in
	 * init. Access locks the list itself.
	 */
	public List<byte[]> m_tcpChWriteData;

	protected Context m_context;
	private InputStream m_is;
	private OutputStream m_os;
	

	protected SP530_AppMcpCHelper() {
		init();	
	}
	/**
	 * Creates the shared list and wakeup monitor before the wrapper is configured with them, so
	 * the wrapper and this class work on the same objects. SSL on the local channel starts
	 * enabled.
	 */
	private void init() {
		m_wakeup_inst = new WakeupObjectClass();

		s_app_inst = new T_APP_MCPClass();
		
		m_tcpChWriteData = new ArrayList<byte[]>();
		
		m_instAppProtoWrapperClass = new SP530_AppProtoWrapperClass();
		
		m_instAppProtoWrapperClass.setLocalTcpChWriteDataBuffer(m_tcpChWriteData);
		m_instAppProtoWrapperClass.setLocalProtocolIPAddress(DEFAULT_LOCAL_PROTOCOL_IPADDRESS_BYTEARRAY);
		m_instAppProtoWrapperClass.setWakeupObject(m_wakeup_inst.m_syncObj);
		
		m_bLocalChannelUseSSL = true;
		m_sslServerReadThread = null;

		m_bAppStarted = false;
		
		init_callbacks();
		
		m_context = null;
		m_is = null;
		m_os = null;
		m_dataSSLServerLocal = null;
		
	}
	
	/**
	 * The connectivity callback turns a NetworkInfo parameter into a queued network event; any
	 * other parameter is logged and ignored.
	 */
	private void init_callbacks() {
		m_cbConnectivityTriggered = new Callback<Object>() {
			@Override
			public Object call() throws Exception {
				Object obj = getParameter();
				if(obj instanceof NetworkInfo) {
					NetworkInfo networkInfo = (NetworkInfo)obj;
					updateNetworkInfo(networkInfo);
				}
				else {
					Logger.w(m_className, "m_cbConnectivityTriggered callback, obj NOT instanceof NetworkInfo");
				}
				return null;
			}
		};	
	}
	
	/**
	 * Resets an MCP channel in McpCHelper and in the app state. For a data channel it also resets
	 * the protocol context one index lower; for example, MCP channel 3 resets protocol channel 2.
	 * Channel 0 has no protocol channel, so it stops after the first two resets.
	 */
	public void reset_mcp(byte a_mcp_ch) {
		Logger.v(m_className, "reset_mcp, called");
		
		_mcp_reset_channel(a_mcp_ch);
		
		synchronized(s_app_inst) {
			s_app_inst.reset_channel(a_mcp_ch);			
		}
		
		if(a_mcp_ch==0) {
			return;
		}
		int proto_ch = ((a_mcp_ch & 0xFF)-1);
		byte a_proto_ch = (byte)(proto_ch&0xFF);
		m_instAppProtoWrapperClass.reset_protoContext(a_proto_ch);
	}	
	
	
	/**
	 * SSL server settings kept from the last setLocalChannelSSL call.
	 */
	private Data_SSLServerLocal m_dataSSLServerLocal;

	protected SP530_AppProtoWrapperClass m_instAppProtoWrapperClass;

	/**
	 * Decides how the local protocol channel carries data: through the SSL server when true, or
	 * through m_tcpChWriteData when false. The value is also passed to proto_connect.
	 */
	private boolean m_bLocalChannelUseSSL;
	
	
	/**
	 * Cancels and forgets the SSL read thread without waiting for it to finish; proto_write starts
	 * a new one on the next SSL write.
	 */
	private void safeFreeSSLServerReadThread() {
		if(m_sslServerReadThread!=null) {
			m_sslServerReadThread.cancel();
			m_sslServerReadThread = null;
		}
		
	}
	/**
	 * When there is no valid local protocol channel, this only records the SSL flag and stops the
	 * read thread. Otherwise it drops the current SSL session and restarts listening through
	 * setLocalChannelSSL, passing one callback as both the success and the failure handler. That
	 * callback disconnects the local protocol and wakes the worker. With bLocalChannelSSL false,
	 * start_sslServer calls the callback at once, so the disconnect runs before this method
	 * returns.
	 */
	public synchronized void localChannelDisconnectTriggered(boolean bLocalChannelSSL, Data_SSLServerLocal dataSSLServerLocal) {
		Logger.i(m_className, "localChannelDisconnectTriggered");
		
		boolean bErrorExit = false;
		
		int idxLocalChannel = m_instAppProtoWrapperClass.m_idxLocalProtoChannel;
		if(idxLocalChannel<0) {
			Logger.i(m_className, "localChannelDisconnectTriggered, idxLocalChannel<0");
			bErrorExit = true;
		}
		if(bErrorExit==false) {
			byte a_proto_ch = (byte)(idxLocalChannel&0xFF);
			boolean bLocalChannel = m_instAppProtoWrapperClass.isLocalProtocolChannel(a_proto_ch);
			if(bLocalChannel==false) {
				Logger.w(m_className, "localChannelDisconnectTriggered, proto_ch: " + idxLocalChannel + " is NOT local channel");
				bErrorExit = true;
			}
		}
		if(bErrorExit==true) {
			
			m_bLocalChannelUseSSL = bLocalChannelSSL;
			
			safeFreeSSLServerReadThread();			
			
			return;
		}
		
		
		SSLServerHelper instSSLServerHelper = SSLServerHelper.getInstance();
		instSSLServerHelper.ssl_disconnect();
		
		final Callback<Object> cb = new Callback<Object>() {
			@Override
			public Object call() throws Exception {
				Logger.i(m_className, "localChannelDisconnectTriggered, callback");
				m_instAppProtoWrapperClass.proto_disconnect_local(m_context);

				wakeup();

				return null;
			}
		};
		setLocalChannelSSL(bLocalChannelSSL, dataSSLServerLocal, cb, cb);
		
		
		// Wakes the worker so it sees the new state on its next pass without waiting out the 10 ms
		// poll or an idle wait.
		wakeup();
		
	}
	
	public boolean isLocalChannelSSLEnable() {
		return m_bLocalChannelUseSSL;
	}
	
	
	/**
	 * Converts the wrapper's protocol index to an MCP channel number by adding one: protocol
	 * channel 0 gives MCP channel 1, and a negative index gives -1.
	 */
	public int getLocalChannelIndex() {
		int proto_ch = m_instAppProtoWrapperClass.m_idxLocalProtoChannel;
		if(proto_ch<0) {
			return -1;
		}
		int mcp_ch = (proto_ch + 1);
		return mcp_ch;
	}
	
	public byte[] getLocalChannelIPAddress() {
		return m_instAppProtoWrapperClass.getLocalProtocolIPAddressByteArray();
	}
	
	
	public int getLocalChannelBufferSize() {
		synchronized(m_tcpChWriteData) {
			return m_tcpChWriteData.size();
		}
	}
	
	
	public void clearLocalChannelBuffer() {
		synchronized(m_tcpChWriteData) {
			if(m_tcpChWriteData.size()>0) {
				m_tcpChWriteData.clear();
			}
		}
	}
	
	/**
	 * Takes the oldest packet and calls wakeup(), so the worker and the SSL read thread, which
	 * wait on the same object, can refill the slot. Returns null when empty. wakeup() runs after
	 * the list's lock is released, since proto_write takes the two locks the other way round.
	 */
	public byte[] readLocalChannelBuffer() {
		byte[] buf = null;
		
		synchronized(m_tcpChWriteData) {
			if(m_tcpChWriteData.size()>0) {
				buf = m_tcpChWriteData.get(0);
				m_tcpChWriteData.remove(0);
			}
		}
		if(buf!=null) {
			wakeup();
		}
		
		return buf;
	}
	
	public void setLocalChannelIPAddress(byte[] ipAddressByteArray) {
		m_instAppProtoWrapperClass.setLocalProtocolIPAddress(ipAddressByteArray);
	}
	

	
	@Deprecated
	public void setLogicalChannelOneUseSSL(boolean flag) {
		setLocalChannelUseSSL(flag);
	}
	/**
	 * Only disabling affects the read thread; enabling leaves starting it to proto_write.
	 */
	private void setLocalChannelUseSSL(boolean flag) {		
		m_bLocalChannelUseSSL = flag;
		
		if(m_bLocalChannelUseSSL==false) {
			safeFreeSSLServerReadThread();			
		}
	}
	/**
	 * Stores the flag and server data, then starts or stops the SSL server through
	 * start_sslServer. In the disabled case and the null-data case only the failure callback runs;
	 * otherwise ssl_accept decides which callback runs.
	 */
	public void setLocalChannelSSL(boolean bEnable, final Data_SSLServerLocal dataSSLServerLocal, Callback<Object> cb_success_listening, Callback<Object> cb_fail_listening) {
		Logger.i(m_className, "setLocalChannelSSL call");
		
		m_bLocalChannelUseSSL = bEnable;
		if(m_bLocalChannelUseSSL==false) {
			safeFreeSSLServerReadThread();			
		}
		
		m_dataSSLServerLocal = dataSSLServerLocal;
		
		start_sslServer(m_bLocalChannelUseSSL, m_dataSSLServerLocal, cb_success_listening, cb_fail_listening);
	}
	/**
	 * When disabled, it disconnects any session and reports failure. With no server data, it
	 * reports failure without touching the session. Otherwise it disconnects the old session
	 * before ssl_accept and reports success through a wrapper that skips a null success callback.
	 * Exceptions from the failure callback are swallowed in both early exits.
	 */
	private void start_sslServer(boolean bEnable, final Data_SSLServerLocal dataSSLServerLocal, final Callback<Object> cb_success_listening, Callback<Object> cb_fail_listening) {
		Logger.i(m_className, "start_sslServer call, bEnable: " + bEnable);
		
		
		SSLServerHelper instSSLServerHelper = SSLServerHelper.getInstance();
		
		if(bEnable==false) {
			Logger.w(m_className, "start_sslServer, bEnable is false");
			instSSLServerHelper.ssl_disconnect();
			if(cb_fail_listening!=null) {
				try {
					cb_fail_listening.call();
				} catch (Exception e) { }
			}
			return;
		}

		if(dataSSLServerLocal==null) {
			Logger.w(m_className, "start_sslServer, dataSSLServerLocal is null");
			if(cb_fail_listening!=null) {
				try {
					cb_fail_listening.call();
				} catch (Exception e) { }
			}
			return;
		}
		
		
		Callback<Object> cb_internal = new Callback<Object>() {
			@Override
			public Object call() throws Exception {
				if(cb_success_listening!=null) {
					cb_success_listening.call();
				}
				return null;
			}
		};

		instSSLServerHelper.ssl_disconnect();
		
		instSSLServerHelper.ssl_accept(
			dataSSLServerLocal, 
			cb_internal,
			cb_fail_listening);
	}

	@Deprecated
	public void resetBypassAllTCPHostConnectChannels() {
		m_instAppProtoWrapperClass.resetBypassAllTCPHostConnectChannels();
	}
	/**
	 * Applies the flag to MCP channels 1 up to K_MaxMcpCh_eight minus one; channel 0, which
	 * carries control commands, is left out.
	 */
	@Deprecated
	public void setBypassAllTCPHostConnections(boolean flag) {
		int n_ch = CommConstant.MCP.K_MaxMcpCh_eight;
		for(int mcp_ch=1; mcp_ch<n_ch; mcp_ch++) {
			byte a_mcp_ch = (byte)(mcp_ch&0xFF);
			setBypassTCPHostConnectionChannel(a_mcp_ch, flag);
		}
	}
	@Deprecated
	public void setBypassTCPHostConnectionChannel(byte a_mcp_ch, boolean flag) {
		m_instAppProtoWrapperClass.setBypassTCPHostConnectionChannel(a_mcp_ch, flag);
	}
	
	
	/**
	 * Reader for the SSL side of the local channel. proto_write creates it on the first SSL write,
	 * and safeFreeSSLServerReadThread cancels it.
	 */
	private SSLServerReadThread m_sslServerReadThread;
	/**
	 * Reads one packet at a time from the SSL server and places it in m_tcpChWriteData. It blocks
	 * on its own monitor when there is no local channel or nothing was read. After each packet it
	 * blocks on the shared wakeup monitor, so it reads again only after a wakeup, such as the one
	 * readLocalChannelBuffer sends once the app has taken the packet.
	 */
	private class SSLServerReadThread extends Thread {		
		private Object m_sslSyncObj;
		private boolean m_bCancel;
		private T_BUFClass m_bufFromSSL;
		public SSLServerReadThread() {
			m_sslSyncObj = new Object();
			m_bCancel = false;
			m_bufFromSSL = null;
		}
		public void wakeup() {
			synchronized(m_sslSyncObj) {
				m_sslSyncObj.notifyAll();
			}
		}
		private void myWait() {
			long tWaitInMs = 100;
			try {
				synchronized(m_sslSyncObj) {
					m_sslSyncObj.wait(tWaitInMs);
				}
			} catch (InterruptedException ie) {
				Logger.w(m_className, "myWait, InterruptedException ie: " + ie.toString());
			}
	    }
		private void myWait_infinity() {
			try {
				synchronized(m_sslSyncObj) {
					m_sslSyncObj.wait();
				}
			} catch (InterruptedException ie) {
				Logger.w(m_className, "myWait_infinity, InterruptedException ie: " + ie.toString());
			}
	    }
		/**
		 * Sets the flag and interrupts, which breaks any wait. A thrown InterruptedException
		 * clears the interrupt status, so the loop condition depends on m_bCancel to stop.
		 */
		public void cancel() {
			m_bCancel = true;
			interrupt();
	    }		
		@Override
		public void run() {
			Logger.i(m_className, "SSLServerReadThread, run");
			
			SSLServerHelper instSSLServerHelper = SSLServerHelper.getInstance();
			
			int max_readbyte_length = CommConstant.PROTO.K_PROTO_MTU;	
			while((!this.isInterrupted() && m_bCancel==false)) {
				// No local channel yet: block until proto_write calls wakeup or cancel interrupts.
				if(m_instAppProtoWrapperClass.m_idxLocalProtoChannel<0) {
					Logger.w(m_className, "SSLServerReadThread, m_idxLocalProtoChannel(" + m_instAppProtoWrapperClass.m_idxLocalProtoChannel + ")<0");
					myWait_infinity();
				}
				else {
					// ssl_read returns at most K_PROTO_MTU bytes. A null result means there is
					// nothing to deliver, and the thread then blocks until woken.
					m_bufFromSSL = instSSLServerHelper.ssl_read(max_readbyte_length);
					if(m_bufFromSSL!=null) {
						byte[] buf = m_bufFromSSL.buf_top_getClonedData();
						boolean bFetch = false;
						// Retries until the slot is free, waiting on the shared monitor between
						// tries. The wait also follows a successful store, so the next SSL read
						// waits for another wakeup.
						do {
							bFetch = fetch2LocalBuffer(buf);
							try {
								synchronized(m_wakeup_inst.m_syncObj) {
									Logger.i(m_className, "SSLServerReadThread, m_idxLocalProtoChannel " + m_instAppProtoWrapperClass.m_idxLocalProtoChannel + " thread wait");
									
									m_wakeup_inst.m_syncObj.wait();
								}
							}
							catch (InterruptedException ex_ie) {
								Logger.e(m_className, "SSLServerReadThread, thread wait, ex_ie: " + ex_ie.toString());
							}							
						} while(bFetch==false);
						m_bufFromSSL = null;
					}
					else {
						myWait_infinity();
					}
				}
			}
		}
	}
	
	/**
	 * Drops any packet left in the local slot from a previous run and reloads every TCP context in
	 * the wrapper.
	 */
	private void initParamsInAppStart() {
		if(m_tcpChWriteData.size()>0) {
			m_tcpChWriteData.clear();
		}
		m_instAppProtoWrapperClass.reload_allTcpContext();
	}
	

	private boolean m_bAppStarted;
	public boolean isAppStarted() {
		return m_bAppStarted;
	}
	/**
	 * Defaults to the Async app protocol, which becomes MCP protocol 0.
	 */
	public int app_start(Context context, InputStream is, OutputStream os) {
		int a_protocol = K_APP_ProtoAsync;
		return app_start(context, is, os, a_protocol);
	}
	/**
	 * Stores the streams and passes them to McpCHelper before the common start.
	 */
	public int app_start(Context context, InputStream is, OutputStream os, int a_protocol) {
		setIO(is, os);
		
		int iRet = app_start_baseCommon(context, a_protocol);
		return iRet;
	}
	/**
	 * Connectivity wiring and the stream hand-off run on every call, even when already started, so
	 * a second call updates the context and streams. Only the MCP start and the worker launch are
	 * guarded by m_bAppStarted. On a negative MCP result, everything is torn down through app_stop
	 * and that code is returned; otherwise the method returns 0.
	 */
	protected int app_start_baseCommon(Context context, int a_protocol) {
		m_context = context;
		
		boolean bForceNewBroadcastReceiver = false;
		registerBroadcastReceiver(m_context, bForceNewBroadcastReceiver);
		if(m_instConnectivityBroadcastReceiver==null) {
			Logger.w(m_className, "app_start, m_instConnectivityBroadcastReceiver==null, call registerBroadcastReceivers function once");
		}
		else {
			// Network events left from an earlier run are discarded before the callback is
			// attached; app_do_mcp_event queues a fresh one when channel 0 comes online.
			synchronized(s_app_inst.d_net_eventList) {
				if(s_app_inst.d_net_eventList.size()>0) {
					s_app_inst.d_net_eventList.clear();
				}
			}
			
			m_instConnectivityBroadcastReceiver.setConnectivityTriggered_callback(m_cbConnectivityTriggered);
		}
		
		mcp_setIO();

		if(m_bAppStarted==true) {
			Logger.i(m_className, "app_start, already started, m_bAppStarted=true");
			return 0;
		}		
		// A worker left from an earlier run is cancelled so that only one worker loop polls MCP.
		if(m_workerThread!=null) {
			safeCancelThread();
		}
		// Cleared so a stale EVENT_WAIT_FAIL or EVENT_THREAD_EXIT from an earlier worker does not
		// end the new loop at once.
		m_status = CommCHelper.STATUS_EVENTS.EVENT_UNKOWN;
		
		// map the app protocol id to the MCP protocol id
		switch(a_protocol) {
			case K_APP_ProtoSOHSAR:
				a_protocol = 1;
				break;
				
			case K_APP_ProtoAsync:
				a_protocol = 0;
				break;
				
			default:
				a_protocol = 2;
				break;
		}

		int retcode = mcp_start(a_protocol);
		if(retcode<0) {
			app_stop();
			return retcode;
		}
				
		// Runs before the worker is created, so its first pass sees an empty slot and reloaded TCP
		// contexts.
		initParamsInAppStart();
		
		m_workerThread = new AppMcpCThread();
		m_workerThread.start();
		
		m_bAppStarted = true;

		return 0;
	}
	protected void mcp_setIO() {
		_mcp_setIO(m_is, m_os);
	}
	protected int mcp_start(int a_protocol) {
		InputStream is = m_is;
		OutputStream os = m_os;
		
		int retcode = _mcp_start(is, os, a_protocol);
		
		return retcode;
	}
	/**
	 * Stops the worker and the SSL read thread first so nothing polls MCP while it stops. It then
	 * clears the local slot, frees the wrapper and app state, unregisters the connectivity
	 * listeners and frees the ping helper. It also works when app_start did not finish, which is
	 * how app_start_baseCommon cleans up after a failed MCP start.
	 */
	public void app_stop() {
		Logger.v(m_className, "app_stop called");
		
		safeCancelThread();
		
		_mcp_stop();
		
		if(m_tcpChWriteData.size()>0) {
			m_tcpChWriteData.clear();
		}
		m_instAppProtoWrapperClass.free();
		
		s_app_inst.reset();
		
		unregisterBroadcastReceiver();
		
		
		icmp_pingHelper.freeInstance();
		
		m_bAppStarted = false;
	}
	/**
	 * Waits up to tInMs on the shared monitor. Both a wakeup and the timeout give EVENT_WAIT_OK;
	 * only an interrupt gives EVENT_WAIT_FAIL.
	 */
	protected CommCHelper.STATUS_EVENTS myThreadWait(long tInMs) {
		CommCHelper.STATUS_EVENTS status = CommCHelper.STATUS_EVENTS.EVENT_WAIT_OK;
		try {
			synchronized(m_wakeup_inst.m_syncObj) {
				m_wakeup_inst.m_syncObj.wait(tInMs);
			}
		} catch (InterruptedException ex_ie) {
			Logger.e(m_className, "myThreadWait, ex_ie: " + ex_ie.toString());
			status = CommCHelper.STATUS_EVENTS.EVENT_WAIT_FAIL;
		}
		return status;
	}	
	@Deprecated
	public synchronized byte tcp_get_status(byte a_mcp_ch) {
		return mcp_get_status(a_mcp_ch);
	}
	
	/**
	 * Stores buf only when the list is empty and reports whether it did. A second packet is
	 * refused rather than queued, so the caller must retry or drop it. A null buf is refused.
	 */
	private boolean fetch2LocalBuffer(byte[] buf) {
		boolean bFetch = false;
		
		if(buf==null) {
			Logger.w(m_className, "fetch2LocalBuffer, buf is null");
			return bFetch;
		}
		
		synchronized(m_tcpChWriteData) {
			if(m_tcpChWriteData.size()==0) {
				m_tcpChWriteData.add(buf);
				bFetch = true;
			}
			else {
				bFetch = false;
			}
		}
		return bFetch;
	}
	/**
	 * Sends one MCP buffer's data to a protocol channel. A non-local channel writes to its
	 * protocol instance unless it is bypassed, in which case the data goes to the local slot; a
	 * failed direct write disconnects that channel as pending. The local channel writes through
	 * the wrapper's TCP instance when SSL is on, or to the local slot otherwise. The method
	 * returns false without writing for an unknown instance, an out-of-range channel, null data,
	 * or a channel that is not connected.
	 */
	private synchronized boolean proto_write(T_BUFClass a_pbuf, byte a_proto_ch) {
		String fnName = "proto_write";
		boolean bWrite = false;

		SP530_AppProtoBaseClass instProto = m_instAppProtoWrapperClass.getProtocolClassInstance(a_proto_ch);
		if(instProto==null) {
			Logger.w(m_className, fnName + " SP530_AppProtoBaseClass instance is null");
			return bWrite;
		}
		int proto_ch = (a_proto_ch&0xFF);
		int maxCh = CommConstant.PROTO.K_MaxProtoCh;
		if(proto_ch>=maxCh) {
			return bWrite;
		}
		if(a_pbuf==null) {
			Logger.w(m_className, fnName + " proto_ch " + proto_ch + ", a_pbuf is null");
			return bWrite;
		}

		byte[] buf = a_pbuf.buf_top_getClonedData();
		if(buf==null) {
			Logger.w(m_className, fnName + " proto_ch " + proto_ch + ", buf is null");
			return bWrite;
		}

		boolean bStateConnected = instProto.isStateConnected(a_proto_ch);
		if(bStateConnected==false) {
			Logger.w(m_className, fnName + " proto_ch " + proto_ch + ", state is NOT connected");
			return bWrite;
		}

		boolean bLocalChannel = (instProto instanceof SP530_AppProtoLocalClass);
		if(bLocalChannel==false) {	
			if(m_instAppProtoWrapperClass.m_bBypassTCPHostConnectionList[proto_ch]==false) {
				bWrite = instProto.write(a_proto_ch, buf);
				
				ByteHexHelper instByteHexHelper = ByteHexHelper.getInstance();
				// Only the first 8 bytes go to the log.
				String strHex = instByteHexHelper.bytesArrayToHexString(buf, 0, (buf.length>8) ? 8 : buf.length );
				
				if(bWrite==true) {
					Logger.i(m_className, fnName + " proto_ch: " + proto_ch + ", instProto: " + instProto.getClass().getSimpleName() + ", len: " + buf.length + ", strHex: " + strHex);
				}
				else {
					Logger.w(m_className, fnName + " proto_ch: " + proto_ch + ", bWrite is FALSE, strHex: " + strHex);

					boolean a_pending = true;
					m_instAppProtoWrapperClass.proto_disconnect(m_context, a_proto_ch, a_pending);
				}
			}
			else {
				Logger.i(m_className, fnName + " m_bBypassTCPHostConnectionList proto_ch " + proto_ch + " is TRUE, write to local buffer");
				
				bWrite = fetch2LocalBuffer(buf);
								
				if(bWrite==true) {
					ByteHexHelper instByteHexHelper = ByteHexHelper.getInstance();
					String strHex = instByteHexHelper.bytesArrayToHexString(a_pbuf.s_buf, a_pbuf.d_offset, (a_pbuf.d_len>8) ? 8 : a_pbuf.d_len );
					
					Logger.i(m_className, fnName + " proto_ch: " + proto_ch + ", m_tcpChWriteData.size: " + m_tcpChWriteData.size() + ", instProto: " + instProto.getClass().getSimpleName() + ", len: " + a_pbuf.d_len + ", strHex: " + strHex);
				}
				else {
					Logger.w(m_className, fnName + " proto_ch: " + proto_ch + ", m_tcpChWriteData is not null, m_tcpChWriteData.size: " + m_tcpChWriteData.size());
				}
			}
		}
		else {
			if(m_bLocalChannelUseSSL==true) {
				bWrite = m_instAppProtoWrapperClass.m_instAppTcpClass.write(a_proto_ch, buf);

				ByteHexHelper instByteHexHelper = ByteHexHelper.getInstance();
				String strHex = instByteHexHelper.bytesArrayToHexString(a_pbuf.s_buf, a_pbuf.d_offset, (a_pbuf.d_len>8) ? 8 : a_pbuf.d_len );
				
				if(bWrite==true) {					
					Logger.i(m_className, fnName + " proto_ch: " + proto_ch + ", SSL" + ", instProto: " + instProto.getClass().getSimpleName() + ", len: " + a_pbuf.d_len + ", strHex: " + strHex);
				}
				else {
					Logger.w(m_className, fnName + " proto_ch: " + proto_ch + ", SSL, bWrite is FALSE" + ", len: " + a_pbuf.d_len + ", strHex: " + strHex);
				}
				
				
				// The first SSL write starts the read thread. Later writes notify the thread's own
				// monitor when it is in WAITING state, for example after it found no local channel
				// or read nothing.
				if(m_sslServerReadThread==null) {
					m_sslServerReadThread = new SSLServerReadThread();
					m_sslServerReadThread.start();
				}
				else {
					Thread.State thread_status = m_sslServerReadThread.getState();
					if(thread_status==Thread.State.WAITING) {
						Logger.i(m_className, "m_sslServerReadThread thread_status is WAITING");

						m_sslServerReadThread.wakeup();
					}
				}
				
			}
			else {
				bWrite = fetch2LocalBuffer(buf);
				
				
				if(bWrite==true) {
					ByteHexHelper instByteHexHelper = ByteHexHelper.getInstance();
					String strHex = instByteHexHelper.bytesArrayToHexString(a_pbuf.s_buf, a_pbuf.d_offset, (a_pbuf.d_len>8) ? 8 : a_pbuf.d_len );
					
					Logger.i(m_className, fnName + " proto_ch: " + proto_ch + ", m_tcpChWriteData.size: " + m_tcpChWriteData.size() + ", instProto: " + instProto.getClass().getSimpleName()  + ", len: " + a_pbuf.d_len + ", strHex: " + strHex);
				}
				else {
					Logger.w(m_className, fnName + " proto_ch: " + proto_ch + ", m_tcpChWriteData is not null, m_tcpChWriteData.size: " + m_tcpChWriteData.size());
				}
			}
		}

		return bWrite;
	}
	
	
	private void updateNetworkInfo(NetworkInfo networkInfo) {
		boolean bAddAsLinkDownIfNull = false;
		updateNetworkInfo(networkInfo, bAddAsLinkDownIfNull);
	}
	/**
	 * Builds a version-4 network status record filled from networkInfo. When networkInfo is null
	 * and bAddAsLinkDownIfNull is set, the record has only its version set here; otherwise nothing
	 * is queued. A queued record is appended to the event list, and the worker is woken to send
	 * it.
	 */
	private void updateNetworkInfo(NetworkInfo networkInfo, boolean bAddAsLinkDownIfNull) {
		Logger.v(m_className, "updateNetworkInfo");
		
		
		T_NET_STATUS_PARAMClass data = null;
		
		if(networkInfo!=null) {
			data = new T_NET_STATUS_PARAMClass();
			data.b_version = 4; // updated to version 4
			SP530_AppNetClass.fetchNetworkInfo(m_context, networkInfo, data);
		}
		else if(bAddAsLinkDownIfNull==true) {
			data = new T_NET_STATUS_PARAMClass();
			data.b_version = 4; // updated to version 4
		}
		
		if(data!=null) {
			synchronized(s_app_inst.d_net_eventList) {
				s_app_inst.d_net_eventList.add(data);
			}
			
			wakeup();
		}
	}
	/**
	 * Called when MCP channel 0 comes online. It queues the receiver's last known network state,
	 * or a record with only its version set when there is none, so the peer gets a status after
	 * connecting.
	 */
	private void net_set_event() {
		Logger.v(m_className, "net_set_event");
		
		if(m_instConnectivityBroadcastReceiver==null) {
			Logger.w(m_className, "m_instConnectivityBroadcastReceiver is null");
			return;
		}
		boolean bAddAsLinkDownIfNull = true;
		NetworkInfo networkInfo = m_instConnectivityBroadcastReceiver.getLastNetworkInfo(); 
		updateNetworkInfo(networkInfo, bAddAsLinkDownIfNull);
	}
	
	/**
	 * Replaces both streams and passes them straight to McpCHelper. app_start calls it, and it can
	 * also swap the streams while running.
	 */
	public void setIO(InputStream is, OutputStream os) {
		m_is = is;
		m_os = os;

		_mcp_setIO(m_is, m_os);
	}	
	
	/**
	 * Worker that runs app_run_main_thread; any exception that escapes the loop is logged and the
	 * thread then ends.
	 */
	private class AppMcpCThread extends Thread {
		protected boolean m_bCancel = false;

		protected boolean m_bQuitReadBTStream = false;
		protected boolean m_bQuitWriteBTStream = false;
		
		public AppMcpCThread() {
		}

		@Override
		public void run() {
			try {
				app_run_main_thread();
			}
			catch(Exception ex) {
				Logger.w(m_className, "run, main exception: " + ex.toString());
			}
		}
		
		/**
		 * Interrupts the thread held in m_workerThread, which is this thread when called from
		 * safeCancelThread, so a blocked wait in the loop ends at once.
		 */
		public void cancel() {
			m_bCancel = true;
			
			m_workerThread.interrupt();
			
			m_bQuitReadBTStream = true;
			m_bQuitWriteBTStream = true;
		}
	}

	protected AppMcpCThread m_workerThread;
	/**
	 * Stops the SSL read thread and the worker without joining either; the worker loop also ends
	 * on its own once m_workerThread is null.
	 */
	private synchronized void safeCancelThread() {
		safeFreeSSLServerReadThread();
		
		if(m_workerThread!=null) {
			Logger.v(m_className, "safeCancelThread called");
			
			m_workerThread.cancel();
			
			m_workerThread = null;
		}
	}

	/**
	 * Treats any call as traffic: both idle timers are zeroed and every thread waiting on the
	 * shared monitor is notified. That includes the worker in its timed or unbounded wait and the
	 * SSL read thread after a packet.
	 */
	public synchronized void wakeup() {
		synchronized(s_app_inst) {
			s_app_inst.b_nodata_tx_tmr = 0;
			s_app_inst.b_nodata_rx_tmr = 0;
		}
	
		synchronized(m_wakeup_inst.m_syncObj) {
			m_wakeup_inst.m_syncObj.notifyAll();
		}
	}	
	/**
	 * Public entry for writing to an MCP channel; because it goes through _mcp_write, it also
	 * wakes the worker.
	 */
	public synchronized boolean write2mcp(T_BUFClass pbuf, byte a_mcp_ch) {
		boolean bWrite = _mcp_write(pbuf, a_mcp_ch);
		return bWrite;
	}
	/**
	 * Turns a missing, cancelled or interrupted worker, or a failed previous wait, into
	 * EVENT_THREAD_EXIT without waiting; otherwise it waits and stores the result. An interrupt
	 * therefore ends the loop one pass later: that pass records EVENT_WAIT_FAIL, and this call
	 * converts it.
	 */
	protected void waitForMultipleEvents(long tWaitInMs) {
		if(m_workerThread==null || m_workerThread.m_bCancel==true || m_workerThread.isInterrupted()==true) {
			m_status = CommCHelper.STATUS_EVENTS.EVENT_THREAD_EXIT;
			return;
		}

		if(m_status==CommCHelper.STATUS_EVENTS.EVENT_WAIT_FAIL) {
			m_status = CommCHelper.STATUS_EVENTS.EVENT_THREAD_EXIT;
			return;
		}
		
		m_status = myThreadWait(tWaitInMs);
	}
	private Data_tcpipBase getData_tcpip(byte[] data) {
		int offset = 0;
		return getData_tcpip(data, offset);
	}

	/**
	 * Parses a connect record starting at offset: version, timeout in seconds, 2 port bytes and 4
	 * IPv4 bytes. For example, 04 1E 01 BB 7F 00 00 01 gives version 4, a 30 s timeout, port bytes
	 * 01 BB and address 127.0.0.1. It returns null for null data, fewer than 8 bytes, or a version
	 * other than 0x04 or 0x14.
	 */
	private Data_tcpipBase getData_tcpip(byte[] data, int offset) {
		Data_tcpipBase dataTcpIp = null;
		if(data==null) {
			Logger.w(m_className, "getData_tcpip, data is null");
			return dataTcpIp;
		}
		int len_data = (data.length-offset);
		if(len_data<DATA_LENGTH_TCPIP) {
			Logger.w(m_className, "getData_tcpip, data.length(" + data.length + ")<DATA_LENGTH_TCPIP(" + DATA_LENGTH_TCPIP + ")");
			return dataTcpIp;
		}
		int count = offset;
		byte ipVersion = data[count++];
		if(ipVersion!=0x04 && ipVersion!=0x14) {
			Logger.w(m_className, "getData_tcpip, ipVersion does not support, val: " + (ipVersion&0xFF));
			return dataTcpIp;
		}
		dataTcpIp = new Data_tcpip_v4();
		byte timeoutInS = data[count++];
		((Data_tcpip_v4)dataTcpIp).setTimeoutInS(timeoutInS);
		byte[] bytePort = new byte[2];
		bytePort[0] = data[count++];
		bytePort[1] = data[count++];
		((Data_tcpip_v4)dataTcpIp).setPort(bytePort);
		byte[] byteIp = new byte[4];
		for(int i=0; i<4; i++) {
			byteIp[i] = data[count++];
		}
		((Data_tcpip_v4)dataTcpIp).setIP(byteIp);
		// Any nonzero high nibble asks for the extended fields, but they are read only when 12
		// bytes are present; a shorter 0x14 record keeps just the base fields.
		if((ipVersion&0xF0)!=0) {
			if(len_data>=DATA_LENGTH_TCPIP_VERSION2) {
				byte b_proto = data[count++];
				((Data_tcpip_v4)dataTcpIp).setProtocol(b_proto);
				byte b_rfu = data[count++];
				((Data_tcpip_v4)dataTcpIp).setRfu(b_rfu);
				byte[] byteLocalPort = new byte[2];
				byteLocalPort[0] = data[count++];
				byteLocalPort[1] = data[count++];
				((Data_tcpip_v4)dataTcpIp).setLocalPort(byteLocalPort);
			}
		}
		((Data_tcpip_v4)dataTcpIp).printInfo();
		
		return dataTcpIp;
	}
	public synchronized byte mcp_get_status(byte a_mcp_ch) {
		byte a_option = 1;
		return _mcp_get_status(a_mcp_ch, a_option);
	}
	/**
	 * Makes two passes over data channels 1 to d_max_mcp_ch-1. First, when channel 0 can transmit,
	 * it sends at most one two-byte status command, channel code then alert, for the first channel
	 * with an alert to report, and clears the alert only after the write succeeds. Second, for
	 * each channel it discards MCP input while the protocol is offline, forwards MCP input to a
	 * protocol ready to transmit, and forwards protocol input to a ready MCP channel. Data that
	 * cannot be written is logged and dropped.
	 */
	private void app_do_proto_event() {
		String fnName = "app_do_proto_event";
		
		byte mcp_status = _mcp_get_status((byte)0, (byte)1); //	TX port
        if ((mcp_status & CommConstant.K_LinkTxRdy)!=0) {
			for (int mcp_ch = 1; mcp_ch < s_app_inst.d_max_mcp_ch; mcp_ch++ ) {
				int proto_ch = mcp_ch - 1;
				byte proto_status = m_instAppProtoWrapperClass.proto_get_status((byte)(proto_ch&0xFF));
				if (proto_status!=0) {
					// Only the online and pending bits decide which alert the wrapper reports.
					proto_status &= (byte)(CommConstant.K_LinkOnLine|CommConstant.K_LinkPending);
					byte alert = m_instAppProtoWrapperClass.proto_get_alert((byte)(proto_ch&0xFF), proto_status);
					// An alert of 0xFF means there is nothing to send. Because && binds tighter
					// than ||, alert 1 is held back until the protocol has no received data
					// waiting and the MCP channel's transmit queue is empty; any other alert is
					// sent at once.
					if ((alert != (byte)0xFF) && ((alert!=1) || ((m_instAppProtoWrapperClass.proto_get_status((byte)(proto_ch&0xFF))&CommConstant.K_LinkRxRdy)==0)  && ((_mcp_get_status((byte)(mcp_ch&0xFF), (byte)1)&CommConstant.K_LinkTxEmpty)!=0))) {
						T_BUFClass buf = Bufman.bufman_alloc();
						if (buf == null) {
							break;
						}
						int count = 0;
						// Protocol channels 0 to 3 use codes 1 to 4, and channels 4 to 7 use codes
						// 17 to 20. For example, protocol channel 5 gives 1 + 5 + 12 = 18, the
						// same numbering app_do_mcp_event decodes.
						int cmd = 1+proto_ch;
	        			if (proto_ch >= 4) {
	        				cmd += 12;
	        			}
	        			byte valByte = (byte)(cmd&0xFF);
	        			buf.buf_top_setByteAt(count, valByte);
	        			count++;
	        			
	        			buf.buf_top_setByteAt(count, alert );
	        			count++;
	        			buf.d_len = 2;
	        			
	        			boolean bWrite = _mcp_write(buf, (byte)0);
	        			if(bWrite==true) {
		        			byte[] tmp = buf.buf_top_getClonedData();
							ByteHexHelper instByteHexHelper = ByteHexHelper.getInstance();
							String strHex = instByteHexHelper.bytesArrayToHexString(tmp);
							Logger.i(m_className, "app_do_proto_event, send STATUS COMMAND DATA: " + strHex);
							
	        				m_instAppProtoWrapperClass.proto_clear_alert((byte)(proto_ch&0xFF), proto_status);

	        				buf = null; // free it
	        			}
	        			else {
		        			byte[] tmp = buf.buf_top_getClonedData();
							ByteHexHelper instByteHexHelper = ByteHexHelper.getInstance();
							String strHex = instByteHexHelper.bytesArrayToHexString(tmp);
							Logger.w(m_className, fnName + " mcp_write is FALSE, strHex: " + strHex);
	        			}
	        			// Stops after one attempt whether or not it succeeded; a failed status
	        			// keeps its alert and is tried again on a later pass.
	        			break;
					}
				}
			}
		}		
		for (int mcp_ch = 1; mcp_ch < s_app_inst.d_max_mcp_ch; mcp_ch++ ) {
			int proto_ch = mcp_ch - 1;
			byte proto_status = m_instAppProtoWrapperClass.proto_get_status((byte)(proto_ch&0xFF));
			// Offline protocol: MCP data for it is read and thrown away so it does not pile up in
			// the channel.
			if((proto_status & CommConstant.K_LinkOnLine)==0) {
				T_BUFClass buf = _mcp_read((byte)(mcp_ch&0xFF));
				if(buf!=null) {
					buf = null; // free this buffer
				}
				continue;
			}
			if((proto_status & CommConstant.K_LinkTxRdy)!=0) { //	TX MCP
				T_BUFClass buf = _mcp_read((byte)(mcp_ch&0xFF));
				if(buf!=null) {
					if(buf.d_len>0) {
						boolean bWrite = proto_write(buf, (byte)(proto_ch&0xFF));
						if(bWrite==false) {
							Logger.w(m_className, fnName + " PROTO:drop data" + proto_ch);
						}
					}
					buf = null; // free this buffer
				}
			}
			// Read again for each data channel; the channel-0 status from the first pass is not
			// reused.
			mcp_status = _mcp_get_status((byte)(mcp_ch&0xFF), (byte)1); //	TX port
			if((mcp_status & CommConstant.K_LinkTxRdy)!=0) { //	RX proto
				T_BUFClass buf = m_instAppProtoWrapperClass.proto_read((byte)(proto_ch&0xFF));
				if(buf!=null) {
					if (buf.d_len>0) {
						boolean bWrite = _mcp_write(buf, (byte)(mcp_ch&0xFF));
						if(bWrite==true) {
							buf = null;
						}
						else {
							Logger.w(m_className, fnName + " MCP:drop data" + proto_ch);
						}
					}
					buf = null; // free this buffer
				}
			}
		}	
    }
	
	@Deprecated
	public void sendTCPConnectionStatus_channelOneDisconnected() {
		byte a_mcp_ch = 1;
		sendTCPConnectionStatus_disconnected(a_mcp_ch);
	}
	@Deprecated
	public void sendTCPConnectionStatus_channelTwoDisconnected() {
		byte a_mcp_ch = 2;
		sendTCPConnectionStatus_disconnected(a_mcp_ch);
	}
	/**
	 * Sends [mcp_ch, 1] on channel 0. For MCP channels 1 to 4 this has the same shape as a status
	 * command with alert 1, since their codes equal 1 + protocol channel. It tries up to 10 writes
	 * with 100 ms sleeps after failures, so it can block the caller for about 900 ms plus write
	 * time.
	 */
	private void sendTCPConnectionStatus_disconnected(byte a_mcp_ch) {
		int mcp_ch = (a_mcp_ch&0xFF);
		Logger.i(m_className, "sendTCPConnectionStatus_disconnected START, mcp_ch: " + mcp_ch);
		
		byte[] data = new byte[2];
		data[0] = a_mcp_ch;
		data[1] = 1;
		
		T_BUFClass buf = Bufman.bufman_alloc();
		buf.add2tail_sbuf(data);
		buf.d_len += (data.length);
		
		
		long tAcc = 0;
		
		int count = 0;
		int max_trycount = 10;
		boolean bWrite = false;
		do {
			count++;
			Logger.i(m_className, "sendTCPConnectionStatus_disconnected, mcp_ch: " + mcp_ch + ", loop count: " + count + ", tAcc: " + tAcc);
			
			bWrite = _mcp_write(buf, (byte)0);
			if(bWrite==false && count<max_trycount) {
				try {
					long tInMs = 100;
					Thread.sleep(tInMs);
					tAcc += tInMs;
				} catch (InterruptedException ie) {
					Logger.e(m_className, "sendTCPConnectionStatus_disconnected, mcp_ch: " + mcp_ch + ", InterruptedException ie: " + ie.toString());
				}
			}
		} while(bWrite==false && count<max_trycount);
		Logger.i(m_className, "sendTCPConnectionStatus_disconnected, mcp_ch: " + mcp_ch + ", mcp_write=" + ((bWrite==true)?"TRUE":"FALSE"));
		
		Logger.i(m_className, "sendTCPConnectionStatus_disconnected FINISH, mcp_ch: " + mcp_ch);
	}
	
	/**
	 * With SSL on for the local channel, the whole packet goes to the SSL server, and a_mcp_ch is
	 * only checked to be at least 1; otherwise the packet is written to that MCP channel.
	 */
	public synchronized boolean write2mcpOrThroughSSL(T_BUFClass pbuf, byte a_mcp_ch) {
		int mcp_ch = (a_mcp_ch&0xFF);

		if(pbuf==null) {
			Logger.w(m_className, "write2proto, mcp_ch(" + mcp_ch + "), pbuf is null");
			return false;
		}
		if(mcp_ch<1) {
			Logger.w(m_className, "write2proto, mcp_ch(" + mcp_ch + ")<1");
			return false;
		}
		
		boolean bWrite = false;
		
		if(m_bLocalChannelUseSSL==true) {
			byte[] packetBuf = pbuf.buf_top_getClonedData();

			SSLServerHelper instSSLServerHelper = SSLServerHelper.getInstance();
			bWrite = instSSLServerHelper.ssl_write(packetBuf);
		}
		else {
			bWrite = _mcp_write(pbuf, a_mcp_ch);
		}
		
		return bWrite;
	}
	
	/**
	 * Writes to the TCPHelper connection keyed by the channel number as a decimal string, such as
	 * "3" for MCP channel 3. Channel 0 and channels at or above K_MaxMcpCh_eight are rejected.
	 */
	public synchronized boolean tcp_write(T_BUFClass a_pbuf, byte a_mcp_ch) {
		int mcp_ch = (a_mcp_ch&0xFF);
		if(mcp_ch<1) {
			Logger.w(m_className, "tcp_write, mcp_ch(" + mcp_ch + ")<1");
			return false;
		}
		if(mcp_ch>=CommConstant.MCP.K_MaxMcpCh_eight) {
			Logger.w(m_className, "tcp_write, mcp_ch(" + mcp_ch + ")>MCP.K_MaxMcpCh_eight(" + CommConstant.MCP.K_MaxMcpCh_eight + ")");
			return false;
		}
		
		String strKey = "" + mcp_ch;
		TCPHelper instTCPHelper = TCPHelper.getInstance();
		byte[] buf = a_pbuf.buf_top_getClonedData();
		boolean bWrite = instTCPHelper.tcp_write(strKey, buf);
		return bWrite;		
	}
	/**
	 * Uses the same key and range rules as tcp_write, reads at most K_PROTO_MTU bytes, and returns
	 * null when nothing was read. Exceptions while logging are caught, so a read buffer is still
	 * returned.
	 */
	public synchronized T_BUFClass tcp_read(byte a_mcp_ch) {
		T_BUFClass buf = null;
		
		int mcp_ch = (a_mcp_ch&0xFF);
		if(mcp_ch<1) {
			Logger.w(m_className, "tcp_read, mcp_ch(" + mcp_ch + ")<1");
			return buf;
		}
		if(mcp_ch>=CommConstant.MCP.K_MaxMcpCh_eight) {
			Logger.w(m_className, "tcp_read, mcp_ch(" + mcp_ch + ")>MCP.K_MaxMcpCh_eight(" + CommConstant.MCP.K_MaxMcpCh_eight + ")");
			return buf;
		}
		
		String strKey = "" + mcp_ch;
		TCPHelper instTCPHelper = TCPHelper.getInstance();
		int max_readbyte_length = CommConstant.PROTO.K_PROTO_MTU;
		buf = instTCPHelper.tcp_read(strKey, max_readbyte_length);
		if(buf!=null) {
			try {
				Logger.i(m_className, "tcp_read, mcp_ch: " + mcp_ch + ", buf d_offset: " + buf.d_offset + ", d_len: " + buf.d_len + ", total: " + (buf.d_offset+buf.d_len));
				
				ByteHexHelper instByteHexHelper = ByteHexHelper.getInstance();
				String strHex = instByteHexHelper.bytesArrayToHexString(buf.s_buf, buf.d_offset, buf.d_len);
				Logger.i(m_className, "tcp_read, mcp_ch: " + mcp_ch + ", strHex: " + strHex);
			}
			catch(Exception ex) {
				Logger.w(m_className, "ex: " + ex.toString());
			}
		}
		return buf;
	}
	@Deprecated
	public synchronized boolean tcp_readAndWrite2Mcp(byte a_mcp_ch) {
		int max_try = 3;
		return tcp_readAndWrite2Mcp(a_mcp_ch, max_try);
	}
	/**
	 * Tries up to max_try reads 10 ms apart, then up to max_try MCP writes 10 ms apart. The result
	 * only says whether something was read; a failed write is logged and the data dropped. With
	 * the default of 3, each phase sleeps at most 20 ms.
	 */
	@Deprecated
	public synchronized boolean tcp_readAndWrite2Mcp(byte a_mcp_ch, int max_try) {
		String fnName = "tcp_readAndWrite2Mcp";
		
		int mcp_ch = (a_mcp_ch&0xFF);
		if(mcp_ch<1) {
			Logger.w(m_className, "tcp_readAndWrite2Mcp, mcp_ch(" + mcp_ch + ")<1");
			return false;
		}
		if(mcp_ch>=CommConstant.MCP.K_MaxMcpCh_eight) {
			Logger.w(m_className, "tcp_readAndWrite2Mcp, mcp_ch(" + mcp_ch + ")>MCP.K_MaxMcpCh_eight(" + CommConstant.MCP.K_MaxMcpCh_eight + ")");
			return false;
		}
		Logger.i(m_className, fnName + " tcp_readAndWrite2Mcp START");
		
		boolean bRead = false;
		
		TCPHelper instTCPHelper = TCPHelper.getInstance();
		String strKeyTcp = "" + mcp_ch;
		
		int count = 0;
		int max_readbyte_length = CommConstant.PROTO.K_PROTO_MTU;
		T_BUFClass buf = null;
		count = 0;
		do {
			count++;
			buf = instTCPHelper.tcp_read(strKeyTcp, max_readbyte_length);
			if(buf==null && count<max_try) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {	}
			}
		} while(buf==null && count<max_try);
		if(buf==null) {
			Logger.w(m_className, fnName + " buf is NULL");			
		}
		else {
			ByteHexHelper instByteHexHelper = ByteHexHelper.getInstance();
			String strHex = instByteHexHelper.bytesArrayToHexString(buf.s_buf, buf.d_offset, buf.d_len);
			Logger.w(m_className, fnName + " buf strHex: " + strHex);
		}

		if(buf!=null) {
			bRead = true;
			
			boolean bWrite = false;
			count = 0;
			do {
				count++;
				bWrite = _mcp_write(buf, a_mcp_ch);
				if(bWrite==false && count<max_try) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {	}
				}
			} while(bWrite==false && count<max_try);
			if(bWrite==false) {
				Logger.w(m_className, fnName + " _mcp_write is FALSE");
			}
		}
		Logger.i(m_className, fnName + " tcp_readAndWrite2Mcp FINISH");
		
		return bRead;
	}
	

	/**
	 * Disconnects protocol channel a_mcp_ch-1 as pending; channel 0 maps to -1 and is refused.
	 */
	@Deprecated
	public void tcp_disconnect(byte a_mcp_ch) {
		int proto_ch = ((a_mcp_ch&0xFF)-1);
		if(proto_ch<0) {
			Logger.w(m_className, "tcp_disconnect, proto_ch(" + proto_ch + ")<0");
			return;
		}
		byte a_proto_ch = (byte)(proto_ch&0xFF);
		m_instAppProtoWrapperClass.proto_disconnect(m_context, a_proto_ch, true);
	}

	/**
	 * Each pass waits up to 10 ms or until woken, handles MCP link changes and channel-0 commands,
	 * then network events, then protocol traffic, and then ages the idle timers. The loop ends on
	 * EVENT_FAIL or EVENT_THREAD_EXIT, or when the worker is cancelled, interrupted or set to
	 * null.
	 */
	protected int app_run_main_thread() {
		Logger.i(m_className, "Start APP");
		
		int tWaitInMs = 10;
		while (m_workerThread!=null && m_workerThread.m_bCancel == false && m_workerThread.isInterrupted()==false) {
			waitForMultipleEvents( tWaitInMs );
			if (m_status == CommCHelper.STATUS_EVENTS.EVENT_FAIL) {
				Logger.e(m_className, "app_run_thread, waitForIOEvents ERROR");
				break;
			}
			if(m_status == CommCHelper.STATUS_EVENTS.EVENT_THREAD_EXIT) {
				Logger.i(m_className, "app_run_thread, STATUS_EVENTS.EVENT_THREAD_EXIT triggered");
				break;
			}
			
			// no traffic for the maximum idle time: sleep until woken up
			boolean bWaitInfinity;
			synchronized(s_app_inst) {
				// Both timers reach the cap only after 255 passes with no wakeup call and no
				// successful MCP read, since those zero them.
				bWaitInfinity = ((s_app_inst.b_nodata_tx_tmr==MAXIMUM_IDLE_TIME_INMS) && (s_app_inst.b_nodata_rx_tmr==MAXIMUM_IDLE_TIME_INMS));
			}
			if(bWaitInfinity==true) {
				Logger.i(m_className, "app_run_thread, traffic idle, bWaitInfinity is TRUE");
				
				// Zeroed before blocking, so that once woken the worker polls for another full
				// idle period before blocking again.
				synchronized(s_app_inst) {
					s_app_inst.b_nodata_tx_tmr = 0;
					s_app_inst.b_nodata_rx_tmr = 0;
				}
				
				try {
					synchronized(m_wakeup_inst.m_syncObj) {
						// With no timeout, only a notify on the shared monitor or an interrupt
						// ends this wait. An interrupt sets EVENT_WAIT_FAIL; the handlers still
						// run once, and the next waitForMultipleEvents ends the loop.
						m_wakeup_inst.m_syncObj.wait();
					}
				}
				catch (InterruptedException ex_ie) {
					Logger.e(m_className, "app_run_thread, thread wait, ex_ie: " + ex_ie.toString());
					m_status = CommCHelper.STATUS_EVENTS.EVENT_WAIT_FAIL;
				}

				Logger.i(m_className, "app_run_thread, traffic idle, WAKEUP");
			}
			
			// Link changes and channel-0 commands are handled first, so a channel that went
			// offline in this pass is already disconnected when network events and data forwarding
			// run.
			app_do_mcp_event();
			app_do_net_event();
			app_do_proto_event();
			
			synchronized(s_app_inst) {
				// Capped at the limit so the equality test above can hold; 10 is added per pass
				// regardless of the real time spent.
				if (s_app_inst.b_nodata_tx_tmr < MAXIMUM_IDLE_TIME_INMS) {
					s_app_inst.b_nodata_tx_tmr += tWaitInMs;
				}
				if (s_app_inst.b_nodata_rx_tmr < MAXIMUM_IDLE_TIME_INMS) {
					s_app_inst.b_nodata_rx_tmr += tWaitInMs;
				}
			}
		}
		Logger.i(m_className, "Stop APP");
		return 0;
	}
	/**
	 * Parses a ping request from the bytes after the command byte and accepts only a version whose
	 * low nibble is 4. It attaches a callback that forwards a T_NET_PING_PARAMClass parameter to
	 * send_ping_result and queues the request on the ping helper.
	 */
	private void app_decode_net_ping(byte[] a_ptr, int srcPos, int a_len) {
		String fnName = "app_decode_net_ping";
		
		if(a_ptr==null) {
			Logger.w(m_className, "app_decode_net_ping a_ptr is null");
			return;
		}

		T_NET_PING_PARAMClass param = new T_NET_PING_PARAMClass();
		
		boolean bLoad = param.load(a_ptr, srcPos);
		if(bLoad==false) {
			Logger.w(m_className, "app_decode_net_ping bLoad is false");
			return;
		}
		
		param.printInfo();
		
		if((param.b_version&0x0F)!=4) {
			return;
		}
		
		Callback<Object> cb = new Callback<Object>() {
			@Override
			public Void call() throws Exception {
				Object obj = getParameter();
				if(obj instanceof T_NET_PING_PARAMClass) {
					T_NET_PING_PARAMClass param = (T_NET_PING_PARAMClass)obj;
					send_ping_result(param);
				}
				return null;
			}
		};
		param.m_cb_ping = cb;
		
		icmp_pingHelper inst = icmp_pingHelper.getInstance();
		inst.add2Queue(param);
	}
	/**
	 * Wakes the worker first, even for a failed ping. A successful result goes to channel 0 as
	 * command 62 followed by the version-4, type-0 ping data. The write is tried once and retried
	 * up to 3 times 10 ms apart, 4 attempts in all.
	 */
	private void send_ping_result(T_NET_PING_PARAMClass param) {
		wakeup(); // wake the worker thread so the result is handled immediately
		
		if(param==null) return;
		if(param.m_bPingSuccess==false) return;
		
		ByteHexHelper instByteHexHelper = ByteHexHelper.getInstance();
		String strUid = instByteHexHelper.bytesArrayToHexString(param.d_uid);
		Logger.i(m_className, "send_ping_result, ping SUCCESS with uid: 0x" + strUid);
		
		param.b_version = 4;
		param.b_type = 0;

		byte a_mcp_ch = 0;
		T_BUFClass buf = Bufman.bufman_alloc();
		if(buf==null) return;
		
		buf.d_len = 0;
		
		byte valByte = 62;
		buf.buf_top_setByteAt(buf.d_len, valByte);
		
		buf.d_len++;
		
		byte[] data = param.getDataByteArray();
		buf.add2tail_sbuf(data);
		buf.d_len += (data.length);
		
		boolean bWrite = _mcp_write(buf, a_mcp_ch);
		int n_try = 3;
		while(bWrite==false && n_try>0) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException ie) {
				Logger.w(m_className, "send_ping_result, ie: " + ie.toString());
			}
			bWrite = _mcp_write(buf, a_mcp_ch);
			n_try--;
		}
		if(bWrite==false) {
			Logger.w(m_className, "send_ping_result, bWrite is false");
		}
	}
	/**
	 * Handles a connect command for one protocol channel. The version's low nibble must be 4, and
	 * its high nibble picks the needed length: 0x04 needs 8 bytes and 0x14 needs 12. A parsed
	 * protocol byte of 2 or more disconnects the channel as pending instead of connecting.
	 * Otherwise proto_connect gets the record and the current SSL flag. a_len counts the bytes
	 * after the command byte, for example 12 for a 13-byte channel-0 packet.
	 */
	private void app_decode_proto_connect(byte a_proto_ch, byte[] a_ptr, int srcPos, int a_len) {
		String fnName = "app_decode_proto_connect";
		
		int proto_ch = (a_proto_ch&0xFF);
		int maxProtoCh = CommConstant.PROTO.K_MaxProtoCh;
		if(proto_ch>=maxProtoCh) {
			return;
		}
		if(a_ptr==null) {
			Logger.w(m_className, "app_decode_proto_connect, a_ptr is null");
			return;
		}
		if(a_len<1) {
			Logger.w(m_className, "app_decode_proto_connect, a_len(" + a_len + ")<1");
			return;
		}
		
		byte b_version = a_ptr[srcPos];
        if((b_version&0x0F)!=0x04) {
        	Logger.w(m_className, "app_decode_proto_connect not ipv4: " + (b_version&0xFF) );
        	return;
        }
        
        int len = 0;
        switch(b_version&0xF0) {
        	case 0x00:
        		len = DATA_LENGTH_TCPIP;
        		break;
    		case 0x10:
    			len = DATA_LENGTH_TCPIP_VERSION2;
    			break;
    		default:
    			Logger.w(m_className, "app_decode_proto_connect not supported type: " + (b_version&0xFF));
    			return;
        }
        if(a_len<len) {
        	Logger.w(m_className, "app_decode_proto_connect a_len(" + a_len + ") < len(" + len + ")");
    		return;
        }

        Data_tcpip_v4 dataTcpIp = (Data_tcpip_v4)getData_tcpip(a_ptr, srcPos);
		if(dataTcpIp==null) {
			Logger.w(m_className, "app_decode_proto_connect dataTcpIp is null");
			return;
		}

		if( (dataTcpIp.b_proto&0xFF)>=2 ) {
			boolean a_pending = true;
			m_instAppProtoWrapperClass.proto_disconnect(m_context, a_proto_ch, a_pending);
			return;
		}
	
		m_instAppProtoWrapperClass.proto_connect(m_context, a_proto_ch, dataTcpIp, m_bLocalChannelUseSSL);
	}
    /**
     * Refreshes the MCP channel count, compares each channel's online bit with the last seen
     * value, and reacts only to changes. It then reads at most one command packet from channel 0,
     * but only after network status has been sent and when the wrapper's pending check allows it.
     */
    private void app_do_mcp_event() {
    	String fnName = "app_do_mcp_event";
    	s_app_inst.d_max_mcp_ch = _mcp_get_max_ch();

        int max_mcp_ch = s_app_inst.d_max_mcp_ch;
        // Even with no channels reported, channel 0 is still checked.
        if (max_mcp_ch==0) {
        	max_mcp_ch = 1;
        }
        for (int mcp_ch=0; mcp_ch<max_mcp_ch; mcp_ch++) {
			byte a_mcp_ch = (byte)(mcp_ch&0xFF);
        	byte mcp_status = _mcp_get_status(a_mcp_ch, (byte)0);

            if ((mcp_status & CommConstant.K_LinkOnLine) != 0) {
            	// event for connecting
                if (!s_app_inst.d_mcp_online[mcp_ch]) {
                	s_app_inst.d_mcp_online[mcp_ch] = true; //	set link event
                	if(a_mcp_ch==0) { // check network
                		net_set_event();
                	}
                }
            }
            else {
            	// event for disconnecting
                if (s_app_inst.d_mcp_online[mcp_ch]) {
                	s_app_inst.d_mcp_online[mcp_ch] = false; //	clear link event

                	Logger.i(m_className, "MCP" + mcp_ch + " lost");
                	// Losing channel 0 disconnects every protocol and ends the scan; the other
                	// channels' flags are updated on later passes.
                	if(mcp_ch==0) { // channel 0 is lost, then disconnect all channels
                		m_instAppProtoWrapperClass.proto_disconnect_all(m_context, true);
                		break;
                	}
                	else {
        				int proto_ch = mcp_ch - 1;
        				// A data channel going offline disconnects only its own protocol, without
        				// the pending flag.
        				m_instAppProtoWrapperClass.proto_disconnect(m_context, (byte)(proto_ch&0xFF), false);
                	}
                }
            }
        }

		if(m_instAppProtoWrapperClass.proto_is_pending(max_mcp_ch-1)) {
			return;
		}

        // d_net_init is set after the first network status reaches channel 0 in app_do_net_event;
        // until then, commands stay unread in MCP.
        if (!s_app_inst.d_net_init) {
            return;
        }

        byte mcp_status;
		mcp_status = _mcp_get_status((byte)0, (byte)1); //	TX port
		if ((mcp_status & CommConstant.K_LinkTxRdy) != 0) {
			T_BUFClass buf = _mcp_read((byte)0);
			if(buf!=null) {
				byte[] ptr = buf.buf_top_getClonedData();
				if(ptr==null) {
					Logger.w(m_className, fnName +" buf ptr is null");
					return;
				}
				int len = ptr.length;
				if(len==0) {
					Logger.w(m_className, fnName +" buf ptr.length=0");
					return;
				}

				int count = 0;

				// process command of channel 0, such as tcp connect 
				int cmd = (ptr[count++]&0xFF);
				len--;
				switch (cmd) {
					case 0:
						Logger.i(m_className, "MCP:echo");
						// Echo: the same buffer goes back on channel 0 unchanged.
						if(_mcp_write(buf, (byte)0)) { // echo
	        				buf = null; // free
	        			}
						break;

					case 17:
					case 18:
					case 19:
					// Codes 17 to 28 address protocol channels 4 to 7. Subtracting 12 lands in the
					// range of the next code group, whose offset then yields 4 to 7; here 17 to 20
					// become 5 to 8, and cmd - 1 gives 4 to 7.
					case 20: cmd -= 12; /* no break */
				    case 1:
				    case 2:
				    case 3:
				    case 4: {
						int proto_ch = cmd - 1;
					}
						break;
						
					case 21:
				    case 22:
				    case 23:
				    // For example, 22 becomes 10, falls into the disconnect group, and 10 - 5
				    // gives protocol channel 5.
				    case 24: cmd -= 12; /* no break */
				    case 5:
				    case 6:
				    case 7:
				    case 8: {
						int proto_ch = cmd - 5;
		        		
						// Disconnect requested over channel 0, marked pending.
						boolean a_pending = true;
						m_instAppProtoWrapperClass.proto_disconnect(m_context, (byte)(proto_ch&0xFF), a_pending);
					}
						break;

					case 25:
				    case 26:
				    case 27:
				    case 28: cmd -= 12; /* no break */
					case 9:
					case 10:
					case 11:
					case 12: {
						int proto_ch = cmd - 9;
						
						app_decode_proto_connect((byte)(proto_ch&0xFF), ptr, count, len);
					}
						break;
						
	        		// Ping request; the result comes back later through send_ping_result.
	        		case 62:
		        		app_decode_net_ping(ptr, count, len);
	        			break;

					default:
						break;
				}
				buf = null; // free
			}
		}
    }
    
	/**
	 * Sends one network status on channel 0 as command 63 followed by the record's bytes. If the
	 * link comes up while the wrapper still has net status 1, it first disconnects every protocol,
	 * sets the status to 0 and returns. The event stays queued, so a later pass sends it once all
	 * protocols are offline. The event leaves the queue only after a successful write, which also
	 * marks the network as initialised, disconnects all protocols on link 0 and stores the new
	 * link value.
	 */
	private void app_do_net_event(T_NET_STATUS_PARAMClass param) {
		String fnName = "app_do_net_event(status)";

		if(param==null) {
			Logger.w(m_className, fnName + " param is null");
		}
		
		Logger.i(m_className, fnName + " , LINK: " + (param.b_link&0xFF));
		if(param.b_link==1) { // 1 = connected
			if(m_instAppProtoWrapperClass.proto_get_net_status()==1) {
				Logger.v(m_className, fnName + " force to disconnect all channels first");
				
				m_instAppProtoWrapperClass.proto_disconnect_all(m_context, false);
				m_instAppProtoWrapperClass.proto_set_net_status((byte)0);
				
				return; // stop at here, and care for next operation in next time
			}
			if(m_instAppProtoWrapperClass.proto_are_offline()==false) {
				Logger.v(m_className, fnName + " proto_are_offline()==false");
				return;
			}
		}
		
		T_BUFClass buf = Bufman.bufman_alloc();
		if(buf==null) return;
		buf.d_len = 0;
		
		byte valByte = 63;
		buf.buf_top_setByteAt(buf.d_len, valByte);
		buf.d_len++;

		byte[] data = param.getDataByteArray();
		buf.add2tail_sbuf(data);
		buf.d_len += (data.length);

		boolean bWrite = _mcp_write(buf, (byte)0);
		if(bWrite==true) {
			s_app_inst.d_net_init = true;

			if(param.b_link==0) { // 0 = disconnected
				m_instAppProtoWrapperClass.proto_disconnect_all(m_context, false);
			}

			m_instAppProtoWrapperClass.proto_set_net_status(param.b_link);
			
			synchronized(s_app_inst.d_net_eventList) {
				s_app_inst.d_net_eventList.remove(param);
			}
		}
		else {
			Logger.w(m_className, fnName + " bWrite is FALSE");
		}

		buf = null;
		
		param = null;
	}
	
	/**
	 * Runs only when channel 0 can transmit. It takes the head of the event queue without removing
	 * it and discards null entries. The handler removes the event on success, so a failed send is
	 * retried on the next pass with the same event.
	 */
	private void app_do_net_event() {		
		String fnName = "app_do_net_event";
		
		byte mcp_status = _mcp_get_status((byte)0, (byte)1); //	TX port
		if ((mcp_status & CommConstant.K_LinkTxRdy) != 0) {
			Object param = null;
			int size_eventList = 0;
			synchronized(s_app_inst.d_net_eventList) {
				size_eventList = s_app_inst.d_net_eventList.size();
				while(size_eventList>0 && param==null) {
					param = s_app_inst.d_net_eventList.get(0);
					if(param==null) {
						Logger.w(m_className, fnName + " d_net_event, param is null, remove it from event list");
						s_app_inst.d_net_eventList.remove(0);
						size_eventList = s_app_inst.d_net_eventList.size();
					}
				}
			}
			if(param!=null) {
				if( param instanceof T_NET_STATUS_PARAMClass ) {
					T_NET_STATUS_PARAMClass objNetStatus = (T_NET_STATUS_PARAMClass)param;
					app_do_net_event(objNetStatus);
				}
				else { // not supported anymore
					Logger.w(m_className, fnName + " param does not support: " + param.toString());
					s_app_inst.d_net_eventList.remove(param);
				}
			}
		}
	}
	
	/**
	 * Built in init_callbacks and attached to the connectivity receiver in app_start_baseCommon.
	 */
	protected Callback<Object> m_cbConnectivityTriggered;
	
}
