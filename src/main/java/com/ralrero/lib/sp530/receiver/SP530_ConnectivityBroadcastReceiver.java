/*
 * Tracks the device's network state and tells one registered callback when a connectivity
 * broadcast shows a meaningful change. The constructor seeds the last-known state from the
 * currently active network. Each broadcast then pulls a NetworkInfo from the "networkInfo" extra
 * and derives its IP address, and need2Notify compares type, connection state and IP with the
 * stored state. Only when they differ enough is the stored state replaced and the callback invoked
 * with the new NetworkInfo. The stored NetworkInfo and IP live together in m_lastReceive, which
 * also serves as the lock for updates made from onReceive.
 */
package com.ralrero.lib.sp530.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.ralrero.lib.Callback;
import com.ralrero.lib.Logger;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class SP530_ConnectivityBroadcastReceiver extends BroadcastReceiver {

	private final static String m_className = "SP530_ConnectivityBroadcastReceiver";
	/**
	 * Optional listener; on each notified change it is handed the new NetworkInfo through
	 * setParameter and then called.
	 */
	private Callback<Object> m_cbConnectivityTriggered;
	private WifiManager m_wifiManager;
	private Context m_context;

	private class NetworkAndIPInfoObject {
		private NetworkInfo m_networkInfo = null;
		private String m_strIPAddress;

		public NetworkAndIPInfoObject() {
			reset_ipaddress();
		}

		public void reset_ipaddress() {
			this.m_strIPAddress = "0.0.0.0";
		}
	}

	/**
	 * Created once in init and never reassigned, so synchronizing on it in onReceive_intent always
	 * locks the same object.
	 */
	private NetworkAndIPInfoObject m_lastReceive;


	public SP530_ConnectivityBroadcastReceiver(Context context) {
		// init must run first because it resets m_context to null; the context is assigned only
		// afterwards.
		init();
		this.m_context = context;
		this.m_lastReceive.m_networkInfo = getActiveNetworkInfo(this.m_context);
		this.m_wifiManager = (WifiManager) this.m_context.getSystemService(Context.WIFI_SERVICE);
		// and with its IP, once the Wi-Fi manager that looks it up is there
		setInfo2LastReceiveObject(this.m_lastReceive.m_networkInfo);
	}

	private void init() {
		this.m_lastReceive = new NetworkAndIPInfoObject();
		this.m_cbConnectivityTriggered = null;
		this.m_context = null;
	}

	private NetworkInfo getActiveNetworkInfo(Context context) {
		if (context == null) {
			Logger.w(m_className, "getActiveNetworkInfo, context is null");
			return null;
		}
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = connManager.getActiveNetworkInfo();
		// Only a connected or connecting network counts; otherwise null is returned, which
		// need2Notify treats as having no previous state.
		if ((null != net) && (net.isConnectedOrConnecting())) {
			return net;
		}
		return null;
	}

	public NetworkInfo getLastReceiveNetworkInfo() {
		if (this.m_lastReceive == null) {
			return null;
		}
		return this.m_lastReceive.m_networkInfo;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		onReceive_intent(context, intent);
	}

	private void onReceive_intent(Context context, Intent intent) {
		final String strAction = intent.getAction();
		Logger.i(m_className, "receiver, obtained " + strAction);
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			NetworkInfo networkInfo = null;
			Object obj = bundle.get("networkInfo");

			boolean bIsNetworkInfo = (obj instanceof NetworkInfo);
			if (bIsNetworkInfo) {
				networkInfo = (NetworkInfo) obj;
			} else {
				Logger.w(m_className, "Object is not NetworkInfo object: " + obj);
			}
			// A missing or non-NetworkInfo extra clears the stored state and resets its IP, then
			// returns without calling the callback.
			if (networkInfo == null) {
				synchronized (this.m_lastReceive) {
					setInfo2LastReceiveObject(networkInfo);
				}
				Logger.w(m_className, "no NetworkInfo object is found");
				return;
			}
			int iNetworkType = networkInfo.getType();
			boolean bConnected = networkInfo.isConnected();
			// The IP is looked up by network type before the comparison, so a changed address
			// alone is enough to notify.
			String strIPAddress = getIpAddress(iNetworkType);
			boolean bNeedNotify = need2Notify(iNetworkType, bConnected, strIPAddress);
			if (bNeedNotify == false) {
				String strMsg = "No need notify triggered";
				Logger.i(m_className, strMsg);
			} else {
				synchronized (this.m_lastReceive) {
					setInfo2LastReceiveObject(networkInfo);
				}
				printNetworkInformation("receiver", this.m_lastReceive);

				if (this.m_cbConnectivityTriggered != null) {
					try {
						this.m_cbConnectivityTriggered.setParameter(this.m_lastReceive.m_networkInfo);
						this.m_cbConnectivityTriggered.call();
					} catch (Exception ex) {
						Logger.w(m_className, "onReceive_intent, Exception ex: " + ex.toString());
					}
				}
			}
		} else {
			Logger.v(m_className, "no extras");
		}

	}

	public NetworkInfo getLastNetworkInfo() {
		return this.m_lastReceive.m_networkInfo;
	}

	public synchronized void setConnectivityTriggered_callback(Callback<Object> obj) {
		this.m_cbConnectivityTriggered = obj;
	}

	public void setInfo2LastReceiveObject(NetworkInfo networkInfo) {
		this.m_lastReceive.m_networkInfo = networkInfo;
		if ((this.m_lastReceive.m_networkInfo != null) && (this.m_lastReceive.m_networkInfo.isConnected())) {
			this.m_lastReceive.m_strIPAddress = getIpAddress(this.m_lastReceive.m_networkInfo.getType());
		} else {
			this.m_lastReceive.reset_ipaddress();
		}
	}

	public String getIpAddress(int iNetworkType) {
		final String DEFAULT_NO_IPADDRESS_STRING = "0.0.0.0";
		String strIPAddress = DEFAULT_NO_IPADDRESS_STRING;
		switch (iNetworkType) {
		case ConnectivityManager.TYPE_MOBILE:
			strIPAddress = getLocalIpAddress();
			break;
		case ConnectivityManager.TYPE_WIFI:
			if (this.m_wifiManager == null) {
				Logger.w(m_className, "getIpAddress, m_wifiManager is null");
			} else {
				DhcpInfo info = this.m_wifiManager.getDhcpInfo();
				boolean infoAvailable = (info != null);
				if (!infoAvailable) {
					Logger.w(m_className, "getIpAddress, DhcpInfo is null");
				} else {
					strIPAddress = toIPString_reverseOrder(info.ipAddress);
				}
			}
			break;
		default:
			break;
		}
		// getLocalIpAddress returns null when it finds no address, so this substitution means
		// callers always get a non-null string.
		if (strIPAddress == null) {
			Logger.w(m_className, "getIpAddress, strIPAddress==null");
			strIPAddress = DEFAULT_NO_IPADDRESS_STRING;
		}
		return strIPAddress;
	}

	public String getLocalIpAddress() {
		// returns the first non-loopback IPv4 address of any interface
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						if (inetAddress instanceof Inet4Address) {
							String strHostAddress = inetAddress.getHostAddress();
							Logger.i(m_className, "getLocalIpAddress, strHostAddress: " + strHostAddress);
							return strHostAddress;
						}
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		// Reached when no interface has a non-loopback IPv4 address or when enumeration throws
		// SocketException.
		return null;
	}

	// ////////////////////////////////////////
	// / helpers

	private boolean need2Notify(int iNetworkType, boolean bConnected, String strIPAddress) {
		// With no stored NetworkInfo, any received one counts as a change, so the first broadcast
		// after a null state always notifies.
		if (this.m_lastReceive.m_networkInfo == null) {
			Logger.v(m_className, "need2Notify, m_lastReceive.m_networkInfo is null, true");
			return true;
		}
		int last_iNetworkType = this.m_lastReceive.m_networkInfo.getType();
		boolean last_bConnected = this.m_lastReceive.m_networkInfo.isConnected();
		String last_strIPAddress = this.m_lastReceive.m_strIPAddress;

		if (!strIPAddress.equals(last_strIPAddress)) {
			Logger.v(m_className, "need2Notify, ip not equal, " + "current: " + strIPAddress + ", " + "last: "
					+ last_strIPAddress + ", " + "true");
			return true;
		}
		boolean bNeedNotify = false;
		// bit 1: last connected, bit 0: currently connected
		int conn_trigger_type = (last_bConnected ? 1 : 0) << 1 | (bConnected ? 1 : 0);
		switch (conn_trigger_type) {
		case 0x01:
			// <disconnected, connected>
			bNeedNotify = true;
			break;
		case 0x02:
			// <connected, disconnected>
			if (iNetworkType == last_iNetworkType) {
				bNeedNotify = true;
			}
			break;
		case 0x03:
			// <connected, connected>
			if (iNetworkType != last_iNetworkType) {
				bNeedNotify = true;
			}
			break;
		default:
			// <disconnected, disconnected>
			// no need notify
			break;
		}
		Logger.v(m_className, "need2Notify, " + "conn_trigger_type: " + conn_trigger_type + ", "
				+ (bNeedNotify ? "true" : "false"));
		return bNeedNotify;
	}

	// ////////////////////////////////////
	// / debug code
	private void printNetworkInformation(String tag, NetworkAndIPInfoObject networkAndIPInfoObj) {
		// A null NetworkInfo returns early without logging anything.
		if (networkAndIPInfoObj.m_networkInfo == null) {
			String strMsg = "" + tag + ", " + -1 + ", " + "DISCONNECTED";
			strMsg += ", ip: " + networkAndIPInfoObj.m_strIPAddress;
			return;
		}

		int iNetworkType = networkAndIPInfoObj.m_networkInfo.getType();
		boolean bConnected = networkAndIPInfoObj.m_networkInfo.isConnected();

		String strNetworkTypeName = "";
		switch (iNetworkType) {
		case ConnectivityManager.TYPE_MOBILE:
			strNetworkTypeName = "MOBILE";
			break;
		case ConnectivityManager.TYPE_WIFI:
			strNetworkTypeName = "WIFI";
			break;
		default:
			strNetworkTypeName = "UNDEFINED";
			break;
		}

		Logger.v(m_className, "iNetworkType: " + iNetworkType + ", " + "strNetworkTypeName: " + strNetworkTypeName);
		if (bConnected) {
			Logger.v(m_className, "CONNECTED, bConnected is true");
		} else {
			Logger.v(m_className, "DISCONNECTED, bConnected is false");
		}

		String strMsg = "" + tag + ", " + strNetworkTypeName + ", " + ((bConnected) ? "CONNECTED" : "DISCONNECTED");
		String strIPAddress = networkAndIPInfoObj.m_strIPAddress;
		strMsg = strMsg + ", ip: " + strIPAddress;

	}

	// / IP address conversion helpers

	private String toIPString_reverseOrder(int val) {
		boolean bReverseOrder = true;
		return toIPString(val, bReverseOrder);
	}

	private String toIPString(int val) {
		boolean bReverseOrder = false;
		return toIPString(val, bReverseOrder);
	}

	private String toIPString(int val, boolean bReverseOrder) {
		int len = 4;
		int[] dataArray = new int[len];
		for (int i = 0; i < len; i++) {
			int idx;
			if (bReverseOrder) {
				idx = i;
			} else {
				idx = len - 1 - i;
			}

			dataArray[idx] = (val >> (i * 8)) & 0x000000ff;
		}

		String strResult = "";
		for (int i = 0; i < len; i++) {
			strResult += dataArray[i];
			if (i < len - 1) {
				strResult += ".";
			}
		}

		return strResult;
	}

}
