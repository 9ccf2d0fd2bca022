/*
 * Turns the platform's network callback events into app broadcasts on API 21 and later.
 * registerConnectivityNetworkForAPI21AndUp looks up the system managers, replaces any earlier
 * callback and registers a new one. Each onAvailable or onLost then sends an Intent with action
 * ACTION_CONNECTIVITY_CHANGE whose "networkInfo" extra holds that network's NetworkInfo, the extra
 * SP530_ConnectivityBroadcastReceiver reads. destroy unregisters the callback and drops the
 * managers, and each of these paths returns early below API 21.
 */
package com.ralrero.lib.sp530.receiver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.ralrero.lib.Logger;

public class SP530_NetworkCallbackForBroadcastReceiver {

	private static final String m_className = SP530_NetworkCallbackForBroadcastReceiver.class.getSimpleName();

	/**
	 * Read once at construction; register, unregister and send all check it through
	 * isValidOSVersion because NetworkCallback needs API 21.
	 */
	private int m_currentAndroidSDKVersion = android.os.Build.VERSION.SDK_INT;
	private WifiManager m_wifiManager = null;
	private ConnectivityManager m_connectivityManager = null;
	private ConnectivityManager.NetworkCallback m_networkCallback = null;

	/**
	 * A custom action name, so listeners must register for this string rather than the platform's
	 * connectivity action.
	 */
	public static final String ACTION_CONNECTIVITY_CHANGE = "SP530_NetworkCallbackForBroadcastReceiver_CONNECTIVITY_CHANGE";

	public SP530_NetworkCallbackForBroadcastReceiver() {
	}

	private boolean isValidOSVersion() {
		if (m_currentAndroidSDKVersion < Build.VERSION_CODES.LOLLIPOP) {
			Log.i(m_className, "currentAndroidSDKVersion(" + m_currentAndroidSDKVersion + ")<Build.VERSION_CODES.LOLLIPOP(" + Build.VERSION_CODES.LOLLIPOP + ")");
			return false;
		}
		return true;
	}

	public void destroy() {
		unregisterConnectivityNetworkForAPI21AndUp();
		// Nulling the manager after unregistering makes a later unregister return early, while
		// registering again looks the manager up anew.
		m_connectivityManager = null;
		m_wifiManager = null;
	}

	@SuppressLint("NewApi")
	private void unregisterConnectivityNetworkForAPI21AndUp() {
		boolean bValidOSVersion = isValidOSVersion();
		if (!bValidOSVersion) {
			return;
		}

		if (m_connectivityManager == null) {
			Logger.i(m_className, "unregisterConnectivityNetworkForAPI21AndUp, m_connectivityManager is null");
			return;
		}

		if (this.m_networkCallback != null) {
			m_connectivityManager.unregisterNetworkCallback(this.m_networkCallback);
			this.m_networkCallback = null;
		}
	}

	@SuppressLint("NewApi")
	public void registerConnectivityNetworkForAPI21AndUp(final Context context) {
		boolean bValidOSVersion = isValidOSVersion();
		if (!bValidOSVersion) {
			return;
		}

		if (context == null) {
			Logger.i(m_className, "registerConnectivityNetworkForAPI21AndUp, context is null");
			return;
		}

		if (m_connectivityManager == null) {
			m_connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		if (m_connectivityManager == null) {
			Logger.w(m_className, "registerConnectivityNetworkForAPI21AndUp, m_connectivityManager is null");
			return;
		}

		if (m_wifiManager == null) {
			m_wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		}

		// Unregistering the previous callback first keeps at most one callback registered per
		// instance when register is called repeatedly.
		if (this.m_networkCallback != null) {
			m_connectivityManager.unregisterNetworkCallback(m_networkCallback);
			m_networkCallback = null;
		}
		// The anonymous callback captures context, so broadcasts go out through the Context given
		// to the latest registration.
		this.m_networkCallback = new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(Network network) {
				NetworkCapabilities networkCapabilities = m_connectivityManager.getNetworkCapabilities(network);
				String strMsg = "onAvailable: " + networkCapabilities;
				Log.i(m_className, strMsg);
				sendBroadcast_CONNECTIVITY_ACTION(context, network);
			}

			@Override
			public void onLost(Network network) {
				String strMsg = "onLost";
				Log.i(m_className, "onLost");
				sendBroadcast_CONNECTIVITY_ACTION(context, network);
			}
		};

		Logger.i(m_className, "registerConnectivityNetworkForAPI21AndUp");
		// Built with no capabilities or transports added here, so the request is not narrowed to
		// Wi-Fi or mobile.
		NetworkRequest REQUEST = new NetworkRequest.Builder().build();
		m_connectivityManager.registerNetworkCallback(REQUEST, m_networkCallback);
	}

	@SuppressLint("NewApi")
	private void sendBroadcast_CONNECTIVITY_ACTION(final Context context, Network network) {
		boolean bValidOSVersion = isValidOSVersion();
		if (!bValidOSVersion) {
			return;
		}

		if (context == null) {
			Logger.i(m_className, "sendBroadcast_CONNECTIVITY_ACTION, context is null");
			return;
		}
		if (m_connectivityManager == null) {
			Logger.i(m_className, "sendBroadcast_CONNECTIVITY_ACTION, m_connectivityManager is null");
			return;
		}
		// If getNetworkInfo yields null, the extra holds null and
		// SP530_ConnectivityBroadcastReceiver resets its stored state without calling its
		// callback.
		NetworkInfo networkInfo = m_connectivityManager.getNetworkInfo(network);
		Intent intent = new Intent();
		intent.setAction(ACTION_CONNECTIVITY_CHANGE);
		Bundle bundle = new Bundle();
		bundle.putParcelable("networkInfo", networkInfo);
		intent.putExtras(bundle);
		context.sendBroadcast(intent);
	}

}
