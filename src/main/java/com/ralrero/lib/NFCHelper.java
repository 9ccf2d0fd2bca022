/*
 * Wraps the device's default NfcAdapter in a lazily created shared instance. The adapter is looked
 * up once, in the constructor, from the Context given when the instance is first built. A null
 * adapter means the device has no NFC, and the query methods report that as false.
 * requestEnableNfc sends the user to a system settings screen.
 */
package com.ralrero.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

public class NFCHelper
{
	private static final String m_className = NFCHelper.class.getSimpleName();

	
	private static NFCHelper m_inst = null;

	public static NFCHelper getInstance(Context context, boolean bForceNew)
	{
		if (bForceNew)
		{
			m_inst = null;
		}

		return getInstance(context);
	}

	/**
	 * The context is used only when the instance is created; later calls ignore it unless
	 * bForceNew was used.
	 */
	public static NFCHelper getInstance(Context context)
	{
		if (m_inst == null)
		{
			m_inst = new NFCHelper(context);
		}

		return m_inst;
	}

	private NFCHelper(Context context)
	{
		this.initNfcAdapter(context);
	}

	private NfcAdapter mNfcAdapter;
	private static final int DEFAULT_TSECOND_NFC_DISCOVERABLE = 120; // time in second
	
	private void initNfcAdapter(Context context)
	{
		final String m_fnName = "initNfcAdapter";
		
		// getDefaultAdapter returns null on devices without NFC hardware.
		mNfcAdapter = NfcAdapter.getDefaultAdapter(context);

	    String strSupportNfc = "support Nfc";
	    if (mNfcAdapter == null)
	    {
	    	strSupportNfc = "NOT support Nfc";
	    }

	    Logger.i(m_fnName, "initNfcAdapter: " + strSupportNfc);
	}
	
	public boolean isSupportedNfc()
	{
		if(mNfcAdapter == null)
		{
			return false;
		}
		
		return true;
	}
	
	public NfcAdapter getNfcAdapter()
	{
		return mNfcAdapter;
	}

	/**
	 * True only when an adapter exists and reports itself enabled.
	 */
	public boolean isEnableNfc()
	{
		boolean flag = false;
		
		if(mNfcAdapter == null)
		{	
			flag = false;
		} 
		else if(!mNfcAdapter.isEnabled())
		{
			flag = false;
		}
		else
		{
			flag = true;
		}
		
		return flag;
	}
	
	public void requestEnableNfc(Activity act)
	{
		boolean bShowMessage = true;
		requestEnableNfc(act, bShowMessage);
	}
	
	/**
	 * Logs an error and returns when act is null. Otherwise it optionally shows a toast and then
	 * opens settings.
	 */
	public void requestEnableNfc(Activity act, boolean bShowMessage)
	{
		if (act == null)
		{
			Logger.e(m_className, "requestEnableNfc :Activity is null");
			return;
		}

		if(bShowMessage)
		{
			Toast.makeText(act, "Please enable NFC", Toast.LENGTH_SHORT).show();
		}
		
		Intent enableNFCIntent = null;
		
		// The dedicated NFC settings action is available from Jelly Bean onward; older versions
		// fall back to the general wireless settings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			enableNFCIntent = new Intent(Settings.ACTION_NFC_SETTINGS);
		} 
		else
		{
			enableNFCIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		}
		
		act.startActivity(enableNFCIntent);
	}
	
}
