package com.ralrero.lib.sp530.constant;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * MCP header is 4 bytes: two length bytes, a sequence number, then the channel number.
 */
public class MCPConstant {
	public static final int LENGTH_HEADER = 4;
	public static final int POS_HEADER_LENGTH_BYTE1 = 0;
	public static final int POS_HEADER_LENGTH_BYTE2 = 1;	
	public static final int POS_HEADER_SEQNUMBER = 2;
	public static final int POS_HEADER_CHANNEL_NUMBER = 3;
	
	/**
	 * A packet is capped at 2048 bytes including the header, which leaves 2048 - 4 = 2044 bytes.
	 */
	public static int MAX_SIZE_MCP_PACKET = 2048 - LENGTH_HEADER;//2044

	public static final byte CMD_LOOPBACK = (byte) 0x00;	
	public static final byte CMD_TCPIP_CONNECTION_STATUS_FOR_CHANNEL_ONE = (byte) 0x01;
	public static final byte CMD_TCPIP_CONNECTION_STATUS_FOR_CHANNEL_TWO = (byte) 0x02;
	public static final byte CMD_CHANNEL_ONE_REQUEST_TCPIP_DISCONNECTION = (byte) 0x05;
	public static final byte CMD_CHANNEL_TWO_REQUEST_TCPIP_DISCONNECTION = (byte) 0x06;	
	public static final byte CMD_CHANNEL_ONE_REQUEST_MAKE_TCPIP_CONNECTION = (byte) 0x09;
	public static final byte CMD_CHANNEL_TWO_REQUEST_MAKE_TCPIP_CONNECTION = (byte) 0x0a;
	
	public static final Map<Byte, String> MCP_COMMAND_MAP;
	static {
		// Keys must stay distinct, because build throws on a duplicate and fails class
		// initialisation.
		ImmutableMap.Builder<Byte, String> builder = ImmutableMap.builder();
		
		builder.put(CMD_LOOPBACK, "CMD_LOOPBACK");
		builder.put(CMD_TCPIP_CONNECTION_STATUS_FOR_CHANNEL_ONE, "CMD_TCPIP_CONNECTION_STATUS_FOR_CHANNEL_ONE");
		builder.put(CMD_TCPIP_CONNECTION_STATUS_FOR_CHANNEL_TWO, "CMD_TCPIP_CONNECTION_STATUS_FOR_CHANNEL_TWO");
		builder.put(CMD_CHANNEL_ONE_REQUEST_TCPIP_DISCONNECTION, "CMD_CHANNEL_ONE_REQUEST_TCPIP_DISCONNECTION");
		builder.put(CMD_CHANNEL_TWO_REQUEST_TCPIP_DISCONNECTION, "CMD_CHANNEL_TWO_REQUEST_TCPIP_DISCONNECTION");
		builder.put(CMD_CHANNEL_ONE_REQUEST_MAKE_TCPIP_CONNECTION, "CMD_CHANNEL_ONE_REQUEST_MAKE_TCPIP_CONNECTION");
		builder.put(CMD_CHANNEL_TWO_REQUEST_MAKE_TCPIP_CONNECTION, "CMD_CHANNEL_TWO_REQUEST_MAKE_TCPIP_CONNECTION");
		
		MCP_COMMAND_MAP = builder.build();
	}
	
	/**
	 * Status byte values for a TCP/IP connection.
	 */
	public static final byte STATUS_TCPIP_CONNECTION_CONNECTED = (byte) 0x00;
	public static final byte STATUS_TCPIP_CONNECTION_DISCONNECTED = (byte) 0x01;
	public static final byte STATUS_TCPIP_CONNECTION_PENDING = (byte) 0x02;		
	
	/**
	 * Receive wait time in milliseconds.
	 */
	public static int RX_WAITTIME_INMS = 300;
}
