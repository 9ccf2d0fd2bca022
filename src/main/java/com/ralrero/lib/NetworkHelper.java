/*
 * Groups connectivity queries in a lazily created shared instance. The ConnectivityManager and
 * WifiManager are fetched on each call from the given Context by private getters that return null
 * for a null Context. The public methods turn that null into false, null or 0. The Wi-Fi address
 * is read as an int, split into four bytes with the lowest byte first, and formatted as dotted
 * text. Interface addresses and DNS servers come from java.net and from running getprop.
 */
package com.ralrero.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

public class NetworkHelper
{
	private static String m_className = NetworkHelper.class.getSimpleName();

	private static NetworkHelper m_inst = null;

	public static NetworkHelper getInstance(boolean bForceNew)
	{
		if(bForceNew)
		{
			m_inst = null;
		}

		return getInstance();
	}

	public static NetworkHelper getInstance()
	{
		if(m_inst == null)
		{
			m_inst = new NetworkHelper();
		}

		return m_inst;
	}

	private NetworkHelper()
	{
		this.init();
	}

	private void init()
	{
	}

	private ConnectivityManager getConnectivityManager(Context context)
	{
		if (context == null)
		{
			Logger.w(m_className, "getConnectivityManager, context is NULL");
			return null;
		}

		ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		return connectivity;
	}

	/**
	 * True as soon as any reported network is CONNECTED. A null manager or a null info array gives
	 * false.
	 */
	public boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager connectivity = getConnectivityManager(context);
		if (connectivity == null)
		{
			Logger.w(m_className, "isNetworkAvailable, connectivity object is NULL");
			return false;
		}

		NetworkInfo[] info = connectivity.getAllNetworkInfo();
		if (info != null)
		{
			for (int i = 0; i < info.length; i++)
			{
				if (info[i].getState() == NetworkInfo.State.CONNECTED)
				{
					info = null;
					return true;
				}
			}
		}

		info = null;
		context = null;
		connectivity = null;
		return false;
	}


	/**
	 * Returns null when no WifiManager can be obtained.
	 */
	public DhcpInfo getWifiDhcpInfo(Context context)
	{
		WifiManager wifiManager = getWifiManager(context);
		if(wifiManager == null)
		{
			return null;
		}

		DhcpInfo info = wifiManager.getDhcpInfo();
		return info;
	}


	private WifiManager getWifiManager(Context context)
	{
		if(context == null)
		{
			Logger.w(m_className, "getWifiManager, context is NULL");
			return null;
		}

		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

		return wifiManager;
	}

	public boolean isWifiEnable(Context context)
	{
		WifiManager wifiManager = getWifiManager(context);
		if(wifiManager == null)
		{
			Logger.w(m_className, "isWifiEnable, wifiManager object is NULL");
			return false;
		}

		return wifiManager.isWifiEnabled();
	}

	/**
	 * True only when Wi-Fi NetworkInfo exists and reports itself connected.
	 */
	public boolean isWifiConnected(Context context)
	{
		ConnectivityManager connectivity = getConnectivityManager(context);
		if (connectivity == null)
		{
			Logger.w(m_className, "isWifiConnected, connectivity object is NULL");
			return false;
		}

	    NetworkInfo mWifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    if(mWifi==null)
	    {
	    	Logger.w(m_className, "isWifiConnected, mWifi object is NULL");
	    	return false;
	    }

	    return mWifi.isConnected();
	}

	public void startActivity_wifiSetting(Context context)
	{
		if (context == null)
		{
			Logger.w(m_className, "startActivity_wifiSetting, context is NULL");
			return;
		}

		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
		Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		// outside an activity the settings screen needs a task of its own
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
	
	/**
	 * This method only for wifi connection
	 */
	public String getIPAddressStringFromWifi(Context context)
	{
		byte[] ipAdddressByteArray = getIPAddressByteArrayFromWifi(context);

		String ip = String.format("%d.%d.%d.%d",
			    (ipAdddressByteArray[0] & 0xff),
			    (ipAdddressByteArray[1] & 0xff),
			    (ipAdddressByteArray[2] & 0xff),
			    (ipAdddressByteArray[3] & 0xff));
		return ip;
	}


	public byte[] getIPAddressByteArrayFromWifi(Context context)
	{

		int ipAddress = getIPAddressFromWifi(context);

		byte[] ipAddressBytes = new byte[4];
		for (int i = 0; i < 4; i++)
		{
		    // Byte i takes bits i*8 to i*8+7, so the lowest-order byte of the int becomes the
		    // first octet.
		    ipAddressBytes[i] = (byte) ((ipAddress >> (i * 8)) & 0xFF);
		}

		return ipAddressBytes;
	}


	/**
	 * Returns 0 when no WifiManager is available.
	 */
	public int getIPAddressFromWifi(Context context)
	{
		WifiManager wifiManager = getWifiManager(context);
		if(wifiManager == null)
		{
			Logger.w(m_className, "isWifiEnable, wifiManager object is NULL");
			return 0;
		}

		WifiInfo wifiInf = wifiManager.getConnectionInfo();
		int ipAddress = wifiInf.getIpAddress();

		return ipAddress;
	}
	
	
	/**
	 * This method works for both wired (LAN) and wireless (WLAN)
	 */
	public byte[] getLocalIpAddressBytes()
	{
		try
		{
			for(Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
			{
				NetworkInterface intf = en.nextElement();
				for(Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
					if(!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address)
					{
						byte[] byteArray = inetAddress.getAddress();
						return byteArray;
					}
				}
			}
		}
		catch(SocketException ex)
		{
			ex.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Parses getprop output. Each line is split at its first ':', and the name before it must
	 * contain net.dns. The value after it, stripped of spaces and square brackets, is kept if it
	 * matches a pattern and is not already listed; an IPv6 value keeps its own colons. Any
	 * failure silently ends parsing with what has been collected so far.
	 */
	public List<String> findAndroidNetDNS()
	{
		String strDNS = null;
		List<String> lserver = new ArrayList<String>();

		// re1 accepts four dot-separated digit groups, such as 8.8.8.8. re2 accepts lowercase hex
		// groups joined by colons, such as 2001:4860::8888, but it rejects uppercase hex and forms
		// that start with a colon.
		String re1 = "^\\d+(\\.\\d+){3}$";
		String re2 = "^[0-9a-f]+(:[0-9a-f]*)+:[0-9a-f]+$";
		try
		{
			java.lang.Process p = Runtime.getRuntime().exec("getprop");
			InputStream in = p.getInputStream();
			InputStreamReader isr = new InputStreamReader(in);
			BufferedReader br = new BufferedReader(isr);
			String line;
			while((line = br.readLine()) != null)
			{
				 StringTokenizer t = new StringTokenizer(line, ":");
				 String name = t.nextToken();
				 if(name.indexOf("net.dns") > -1)
				 {
			         String v = line.substring(line.indexOf(':') + 1);
			         v = v.replaceAll("[ \\[\\]]", "");
			         if(((v.matches(re1) || v.matches(re2))) && !lserver.contains(v))
			         {
			             lserver.add(v);
			         }
			     }
			}
			br.close();
			p.destroy();
		}
		catch(Exception e)
		{
		}
		    
		// Logs each collected server with its position; the list keeps getprop's order.
		for(int i = 0;i < lserver.size();i++)
		{
			strDNS = lserver.get(i);
			if(strDNS != null)
			{
				Logger.i(m_className, "findAndroidNetDNS, index: "+i+", strDNS: "+strDNS);
			}
		}
		
		return lserver;
	}
	
}
