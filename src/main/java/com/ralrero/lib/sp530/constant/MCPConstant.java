/*
 * Describes the MCP frame: a four-byte header holding two length bytes, a sequence number and a
 * channel number, plus command and connection status codes. The static block fills MCP_COMMAND_MAP
 * with each command's name and sets RX_WAITTIME_INMS to 300 when the class loads.
 */
package com.ralrero.lib.sp530.constant;

import java.util.HashMap;

public class MCPConstant {

    public static final int LENGTH_HEADER = 4;
    public static final int POS_HEADER_LENGTH_BYTE1 = 0;
    public static final int POS_HEADER_LENGTH_BYTE2 = 1;
    public static final int POS_HEADER_SEQNUMBER = 2;
    public static final int POS_HEADER_CHANNEL_NUMBER = 3;
    /**
     * Not final, so any code can change this limit at runtime for every user of the class.
     */
    public static int MAX_SIZE_MCP_PACKET = 2044;

    //Command Name
    public static final byte CMD_LOOPBACK = 0; // Echoing all the received data
    /**
     * Channel one and channel two commands come in pairs one apart: 1/2, 5/6 and 9/10.
     */
    public static final byte CMD_TCPIP_CONNECTION_STATUS_FOR_CHANNEL_ONE = 1;
    public static final byte CMD_TCPIP_CONNECTION_STATUS_FOR_CHANNEL_TWO = 2;
    public static final byte CMD_CHANNEL_ONE_REQUEST_TCPIP_DISCONNECTION = 5;
    public static final byte CMD_CHANNEL_TWO_REQUEST_TCPIP_DISCONNECTION = 6;
    public static final byte CMD_CHANNEL_ONE_REQUEST_MAKE_TCPIP_CONNECTION = 9;
    public static final byte CMD_CHANNEL_TWO_REQUEST_MAKE_TCPIP_CONNECTION= 10;

    /**
     * Keys are Byte, so a lookup with an int boxes it to Integer and finds nothing; cast to byte
     * first.
     */
    public static final HashMap<Byte, String> MCP_COMMAND_MAP = new HashMap<Byte, String>();

    //mcp connection status
    public static final byte STATUS_TCPIP_CONNECTION_CONNECTED = 0; // connection connected
    public static final byte STATUS_TCPIP_CONNECTION_DISCONNECTED = 1; // disconnected
    public static final byte STATUS_TCPIP_CONNECTION_PENDING = 2;

    /**
     * Not final and shared by all callers.
     */
    public static int RX_WAITTIME_INMS;

    static {
        MCP_COMMAND_MAP.put(CMD_LOOPBACK , "CMD_LOOPBACK");
        MCP_COMMAND_MAP.put(CMD_TCPIP_CONNECTION_STATUS_FOR_CHANNEL_ONE , "CMD_TCPIP_CONNECTION_STATUS_FOR_CHANNEL_ONE");
        MCP_COMMAND_MAP.put(CMD_TCPIP_CONNECTION_STATUS_FOR_CHANNEL_TWO , "CMD_TCPIP_CONNECTION_STATUS_FOR_CHANNEL_TWO");
        MCP_COMMAND_MAP.put(CMD_CHANNEL_ONE_REQUEST_TCPIP_DISCONNECTION , "CMD_CHANNEL_ONE_REQUEST_TCPIP_DISCONNECTION");
        MCP_COMMAND_MAP.put(CMD_CHANNEL_TWO_REQUEST_TCPIP_DISCONNECTION , "CMD_CHANNEL_TWO_REQUEST_TCPIP_DISCONNECTION");
        MCP_COMMAND_MAP.put(CMD_CHANNEL_ONE_REQUEST_MAKE_TCPIP_CONNECTION , "CMD_CHANNEL_ONE_REQUEST_MAKE_TCPIP_CONNECTION");
        MCP_COMMAND_MAP.put(CMD_CHANNEL_TWO_REQUEST_MAKE_TCPIP_CONNECTION , "CMD_CHANNEL_TWO_REQUEST_MAKE_TCPIP_CONNECTION");
        RX_WAITTIME_INMS = 300;
    }

    public MCPConstant() {

    }
}
