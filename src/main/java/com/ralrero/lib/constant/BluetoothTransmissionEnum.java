/*
 * Lists the packet encapsulation levels RAW, MCP and SOH, with the integer codes 0, 1 and 2 that
 * toInt returns.
 */
package com.ralrero.lib.constant;

public class BluetoothTransmissionEnum
{
	public enum PACKET_ENCAPSULATE_LEVEL
	{
		RAW(0), 
		MCP(1), 
		SOH(2);

		private final int intValue;

		PACKET_ENCAPSULATE_LEVEL(int v)
		{
			intValue = v;
		}

		public int toInt()
		{
			return intValue;
		}
	}
}
