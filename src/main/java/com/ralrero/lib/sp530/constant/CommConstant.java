/*
 * Byte constants for the link and its layers: frame delimiters, link status bits, and nested
 * classes holding channel numbers, connection states, status flags and reply codes. The nested
 * classes are non-static inner classes, which may still hold these static final fields because
 * each is a compile-time constant.
 */
package com.ralrero.lib.sp530.constant;

public class CommConstant 
{
	public static final byte VALUE_STX				= 0x02;
	public static final byte VALUE_ETX				= 0x03;
	
	/**
	 * Each link status value is a distinct single bit, 0x01 to 0x40, so several can be OR'ed into
	 * one byte and tested with AND. These are not final, so they cannot serve as switch case
	 * labels.
	 */
	public static byte K_LinkExist = 0x01;
	public static byte K_LinkOnLine = 0x02;
	public static byte K_LinkTxRdy = 0x04;
	public static byte K_LinkRxRdy = 0x08;
	public static byte K_LinkTxEmpty = 0x10;
	public static byte K_LinkError = 0x20;
	public static byte K_LinkPending = 0x40;
	
	public class NET {
		
		
	};
	
	/**
	 * Channel numbers run 0 to 6, and K_MaxProtoCh is 7, one past the last, which suits an array
	 * size or loop bound.
	 */
	public class PROTO {
		public static final byte K_ProtoCh0 = 0;
		public static final byte K_ProtoCh1 = 1;
	    public static final byte K_ProtoCh2 = 2;
	    public static final byte K_ProtoCh3 = 3;
	    public static final byte K_ProtoCh4 = 4;
	    public static final byte K_ProtoCh5 = 5;
	    public static final byte K_ProtoCh6 = 6;
	    public static final byte K_MaxProtoCh = 7;
	    public static final byte K_ProtoStateDisconnected = 0;
	    public static final byte K_ProtoStateConnecting = 1;
	    public static final byte K_ProtoStateConnected = 2;
	    public static final int K_PROTO_MTU		 =	1509;
	    
	    public static final byte  K_ProtoTcp   = 0;
	    public static final byte  K_ProtoUdp    = 1;
	    public static final byte  K_MaxProto = 2;
	    
	    /**
	     * -1 lies outside the non-negative protocol and alert codes, so it cannot be mistaken for
	     * a real one.
	     */
	    public static final byte  K_ProtoLocal = -1;
	    
	    public static final byte  K_ProtoAlertConnected    = 0;
	    public static final byte  K_ProtoAlertDisconnected    = 1;
	    public static final byte  K_ProtoAlertPending    = 2;
	    public static final byte  K_ProtoAlertNone    = -1;
	}
	
	/**
	 * Older set of three channels, 0 to 2, with K_MaxTcpCh as the count.
	 */
	@Deprecated
	public class TCP {
		//TCP
		public static final byte K_TCP_TXRDY = 0x01;
		public static final byte K_TCP_RXRDY = 0x02;
		public static final byte K_TCP_READY = 0x04;
		public static final byte K_TCP_PENDING = 0x08;
		
		public static final byte K_TcpCh0 		= 0;
	    public static final byte K_TcpCh1        = 1;
	    public static final byte K_TcpCh2        = 2;
	    public static final byte K_MaxTcpCh      = 3;
	    public static final byte K_TcpStateDisconnected    = 0;
	    public static final byte K_TcpStateConnecting      = 1;
	    public static final byte K_TcpStateConnected       = 2;
	    public static final int K_TCP_MTU		 =	1509;
		
	}
	public class MCP {
		public static final byte K_MCP_READY    = 0x01;
	    public static final byte K_MCP_TXRDY    = 0x02;
	    public static final byte K_MCP_RXRDY    = 0x04;
	    
	    public static final byte K_McpCh0  =       0;
		public static final byte K_McpCh1  =       1;
	    public static final byte K_McpCh2 =         2;
	    /**
	     * Equal to K_McpCh3, so it bounds only channels 0 to 2, while K_MaxMcpCh_eight bounds 0 to
	     * 7.
	     */
	    @Deprecated
	    public static final byte K_MaxMcpCh =       3;
	    public static final byte K_McpCh3 =         3;
	    public static final byte K_McpCh4 =         4;
	    public static final byte K_McpCh5  =        5;
	    public static final byte K_McpCh6  =        6;
	    public static final byte K_McpCh7  =        7;
	    public static final byte K_MaxMcpCh_eight  =        8;
		
		public static final byte K_McpChControl  = -1; /* Virtual channel vector for control state */
		
		public static final byte K_MCP_V24_DV   =  0x01; /* Data valid status */
		public static final byte K_MCP_V24_RTC  =  0x02; /* Resource type change status */

		public static final byte K_MCP_V24_RTR =   0x04; /* Resource type request */
		/**
		 * Shifting right by 2 and then masking with 0x03 reads bits 2 and 3, the lower of which is
		 * the 0x04 RTR bit; for example, a byte of 0x0C yields 3.
		 */
		public static final byte K_MCP_V24_RTR_SHIFT =  2; /* Shift value */
		public static final byte K_MCP_V24_RTR_VALMASK =  0x03;
		
		public static final byte K_MCP_STATUS_ONLINE  =  0x01;
	    public static final byte K_MCP_STATUS_RESET  =   0x02;
	    public static final byte K_MCP_STATUS_ERROR  =   0x04;
	    public static final byte K_MCP_STATUS_TXPENDING  = 0x08;
		
		public static final byte K_MCP_CH_TIMEOUT   =    -1;
		public static final int K_MCP_ACK_TIMEOUT  =   510;
	}
	
    public class SOH {
    	public static final byte K_COMM_READY  =   0x01;
        public static final byte K_COMM_TXRDY  =   0x02;
        public static final byte K_COMM_RXRDY  =   0x04;
        
    	/**
    	 * The K_AUX values are raw codes, while the RXRESP and TXRESP values are distinct bits
    	 * that can be OR'ed into a mask; the TX set has no SOH bit.
    	 */
    	public static final byte K_AUX_SOH    =       0x01;
        public static final byte K_AUX_ACK    =       0x06;
        public static final byte K_AUX_NAK    =       0x15;
        public static final byte K_AUX_WAIT   =       0x12;
        
        public static final byte  K_AUX_RXRESP_SOH    =    0x01;
        public static final byte  K_AUX_RXRESP_ACK    =    0x02;
        public static final byte  K_AUX_RXRESP_NAK    =    0x04;
        public static final byte  K_AUX_RXRESP_WAIT   =    0x08;

        public static final byte  K_AUX_TXRESP_ACK    =    0x02;
        public static final byte  K_AUX_TXRESP_NAK    =    0x04;
        public static final byte  K_AUX_TXRESP_WAIT   =    0x08;
    	
    }
	
}
