/*
 * Fixed size limits, flash addresses and magic byte sequences for the printer.
 */
package com.ralrero.lib.printer.bp80.constant;

public class BP80_Constant
{
    
    /**
     * At one bit per pixel, a full row is 384/8 = 48 bytes.
     */
    public static final int MAX_PIXEL_WIDTH = 384;
    /**
     * A full-width buffer of 48 rows therefore holds 48*48 = 2304 bytes.
     */
    public static final int MAX_BUFFER_HEIGHT_FORFULLPIXELWIDTH=48;
    public static final byte[] ADDRESS_FONT_DRIVER = { 0x00, 0x03, (byte) 0xF0, 0x00 };
    public static final byte[] ADDRESS_FONT_IMAGE = { 0x10, 0x00, 0x00, 0x00 };
    public static final byte[] MAGIC_CODE = {
			(byte) 0x73, (byte) 0x70, (byte) 0x65, (byte) 0x63,
			(byte) 0x74, (byte) 0x72, (byte) 0x61, (byte) 0x74,
			(byte) 0x65, (byte) 0x63, (byte) 0x68, (byte) 0x2E,
			(byte) 0x63, (byte) 0x6F, (byte) 0x6D, (byte) 0x00 };
    public static final byte[] MAGIC_CODE_FORLOCK = { 
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
    public static final int MAX_SIZE_FLASHDATABLOCK=1024;
    


}
