/*
 * Byte codes for printer comm control, grouped in the nested class SOH: status flags, single
 * control bytes, and bit flags for receive and transmit responses.
 */
package com.ralrero.lib.printer.bp80.constant;

/**
 * Helper class for BP80MF printer communication
 * 
 */
@Deprecated
public class BP80_CommConstant
{
	/**
	 * 
	 * Comm Control
	 * 
	 */
	public class SOH
	{
	    public final static byte K_COMM_READY= 0x01;
	    public final static byte K_COMM_TXRDY= 0x02;
	    public final static byte K_COMM_RXRDY= 0x04;
	    
	    /**
	     * 0x01, 0x06 and 0x15 are the ASCII SOH, ACK and NAK control codes.
	     */
	    public final static byte K_AUX_SOH= 0x01;
	    public final static byte K_AUX_ACK= 0x06;
	    public final static byte K_AUX_NAK= 0x15;
	    public final static byte K_AUX_WAIT= 0x12;
	    
	    /**
	     * Each is a distinct bit, so several can be OR-ed into one mask.
	     */
	    public final static byte K_AUX_RXRESP_SOH= 0x01;
	    public final static byte K_AUX_RXRESP_ACK= 0x02;
	    public final static byte K_AUX_RXRESP_NAK= 0x04;
	    public final static byte K_AUX_RXRESP_WAIT= 0x08;
	
	    public final static byte K_AUX_TXRESP_ACK= 0x02;
	    public final static byte K_AUX_TXRESP_NAK= 0x04;
	    public final static byte K_AUX_TXRESP_WAIT= 0x08;
	}
}
