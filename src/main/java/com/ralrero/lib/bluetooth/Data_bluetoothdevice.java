/*
 * Wraps an Android BluetoothDevice. It reads the device's name and address once, at construction,
 * and builds two labels from them: the name followed by the address in parentheses, and the name
 * and address on separate lines. String conversion returns the two-line label.
 */
package com.ralrero.lib.bluetooth;

import android.bluetooth.BluetoothDevice;

public class Data_bluetoothdevice
{
	private BluetoothDevice m_btDevice;

	private String m_name;
	private String m_address;
	private String m_concateNamePlain;
	private String m_concateName;

	public Data_bluetoothdevice( BluetoothDevice btDevice )
	{
		init( btDevice );
	}

	private void init( BluetoothDevice btDevice )
	{
		m_btDevice = btDevice;

		m_name = "";
		m_address = "";
		m_concateName = "";

		// With a null device, the name, the address and the two-line label stay empty strings,
		// while the parenthesised label is left null.
		if ( m_btDevice != null )
		{
			m_name = m_btDevice.getName();
			m_address = m_btDevice.getAddress();

			m_concateNamePlain = m_name + "(" + m_address + ")";
			m_concateName = m_name + "\n" + m_address;
		}
	}

	public BluetoothDevice getBTDevice()
	{
		return m_btDevice;
	}

	public String getName()
	{
		return m_name;
	}

	public String getAddress()
	{
		return m_address;
	}

	public String getConcateNamePlain()
	{
		return m_concateNamePlain;
	}

	public String getConcateName()
	{
		return m_concateName;
	}

	@Override
	public String toString()
	{
		return getConcateName();
	}

}
