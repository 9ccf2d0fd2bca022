package com.ralrero.lib.printer.bp80.constant;

import java.util.HashMap;

public class BTPrinterProtocolConstant
{

    public final static int LENGTH_HEADER_PRINTSTART = 4;
    public final static byte CMD_HEADER=0x00;
    public final static byte ESC_VAL=0x1B;
    /**
     * The ASCII character '1' (0x31), not the number 1. OFF_VAL is '0' (0x30).
     */
    public final static byte ON_VAL=(byte)"1".toCharArray()[0];
    public final static byte OFF_VAL=(byte)"0".toCharArray()[0];
    public final static byte VAL_PENDING=(byte)0x02;
    public final static byte VAL_SUCCESS=(byte)0x01;
    public final static byte VAL_FAIL=(byte)0x00;
    public final static byte VAL_UPDATE_BTFIRMWARE_FIRMWARE=(byte)0x01;
    public final static byte VAL_UPDATE_BTFIRMWARE_EEPROM=(byte)0x02;
    public final static byte VAL_FLASH_UNLOCK=(byte)0x01;
    public final static byte VAL_FLASH_LOCK=(byte)0x00;
    public final static byte VAL_KEYPRESSTEST_POWER=(byte)0x00;
    public final static byte VAL_KEYPRESSTEST_PAPERFEED=(byte)0x01;

    
    /**
     * CMD Control
     */
    public final static byte K_CMD_GET_INFO                 	= 0x00;
    public final static byte K_CMD_PRINT_START         	        = 0x01;
    public final static byte K_CMD_PRINT_STATUS                 = 0x02; 	          
    public final static byte K_CMD_SETUP_SET                  	= 0x03; 
    public final static byte K_CMD_SETUP_GET                  	= 0x04;
    public final static byte K_CMD_FLASH_UNLOCK               	= 0x05;
    public final static byte K_CMD_FLASH_WRITE                	= 0x06;
    public final static byte K_CMD_CRC32_CALCULATE           	= 0x07;
    public final static byte K_CMD_CRC32_GET_RESULT          	= 0x08;
    public final static byte K_CMD_UPDATE_BT_FIRMWARE        	= 0x0D;
    public final static byte K_CMD_SET_SERIAL                	= 0x0E;
    public final static byte K_CMD_RESET                     	= 0x0F;
    /**
     * The cast is needed because 0xF0 and up exceed Java's signed byte range. These read back as
     * negative numbers, so 0xF0 is -16.
     */
    public final static byte K_CMD_MFG_PRINT_TEST            	= (byte) 0xF0;
    public final static byte K_CMD_MFG_LED_TEST              	= (byte) 0xF1;
    public final static byte K_CMD_MFG_BT_TEST               	= (byte) 0xF2;
    public final static byte K_CMD_MFG_KBD_TEST              	= (byte) 0xF3;
    public final static byte K_CMD_MFG_SFL_TEST              	= (byte) 0xF4;
    public final static byte K_CMD_MAX                          = (byte) 0xF1;
    

	/**
	 * Each command is a letter code followed by its parameter byte, if any. The ESC byte (ESC_VAL)
	 * is not part of these arrays.
	 */
	public final static byte[] CMD_BOLD_OFF = { ((byte) "B".toCharArray()[0]), OFF_VAL };
	public final static byte[] CMD_BOLD_ON = { ((byte) "B".toCharArray()[0]), ON_VAL };
	public final static byte[] CMD_UNDERLINE_OFF = { ((byte) "U".toCharArray()[0]), OFF_VAL };
	public final static byte[] CMD_UNDERLINE_ON = { ((byte) "U".toCharArray()[0]), ON_VAL };

	public final static byte[] CMD_INVERTED_OFF = { ((byte) "I".toCharArray()[0]), OFF_VAL };
	public final static byte[] CMD_INVERTED_ON = { ((byte) "I".toCharArray()[0]), ON_VAL };
	public final static byte[] CMD_DOUBLEWIDTH_OFF = { ((byte) "W".toCharArray()[0]), OFF_VAL };
    public final static byte[] CMD_DOUBLEWIDTH_ON = { ((byte) "W".toCharArray()[0]), ON_VAL };
    
	public final static byte[] CMD_DOUBLEHEIGHT_OFF = { ((byte) "H".toCharArray()[0]), OFF_VAL };
	public final static byte[] CMD_DOUBLEHEIGHT_ON = { ((byte) "H".toCharArray()[0]), ON_VAL };
	/**
	 * The font parameter is the raw number 0 to 6, not an ASCII digit like the bold and underline
	 * switches use.
	 */
	public final static byte[] CMD_SELECTFONTTYPE_ZERO = { ((byte) "F".toCharArray()[0]), 0x00 };
	public final static byte[] CMD_SELECTFONTTYPE_ONE = { ((byte) "F".toCharArray()[0]), 0x01 };
	public final static byte[] CMD_SELECTFONTTYPE_TWO = { ((byte) "F".toCharArray()[0]), 0x02 };
	public final static byte[] CMD_SELECTFONTTYPE_THREE = { ((byte) "F".toCharArray()[0]), 0x03 };

	public final static byte[] CMD_SELECTFONTTYPE_FOUR = { ((byte) "F".toCharArray()[0]), 0x04 };
	public final static byte[] CMD_SELECTFONTTYPE_FIVE = { ((byte) "F".toCharArray()[0]), 0x05 };
	public final static byte[] CMD_SELECTFONTTYPE_SIX = { ((byte) "F".toCharArray()[0]), 0x06 };
	/**
	 * A single letter with no parameter byte.
	 */
	public final static byte[] CMD_FEEDPAPER = { ((byte) "J".toCharArray()[0]) };
    public final static byte[] CMD_PRINTGRAPHIC = { ((byte) "K".toCharArray()[0]) };
    public final static byte[] CMD_RESETPRINTER = { ((byte) "@".toCharArray()[0]) };
    public final static byte[] CMD_HALFDOTMODE_OFF = { ((byte) "D".toCharArray()[0]), OFF_VAL };
    public final static byte[] CMD_HALFDOTMODE_ON = { ((byte) "D".toCharArray()[0]), ON_VAL };
    public final static byte[] CMD_RMD_OFF = { ((byte) "R".toCharArray()[0]), OFF_VAL };
    public final static byte[] CMD_RMD_ON = { ((byte) "R".toCharArray()[0]), ON_VAL };
    /**
     * Here the slot is an ASCII digit, and RAM is '9'.
     */
    public final static byte[] CMD_STORELOGO_FLASH0 = { ((byte) "S".toCharArray()[0]), ((byte) "0".toCharArray()[0]) };
    public final static byte[] CMD_STORELOGO_FLASH1 = { ((byte) "S".toCharArray()[0]), ((byte) "1".toCharArray()[0]) };
    public final static byte[] CMD_STORELOGO_RAM = { ((byte) "S".toCharArray()[0]), ((byte) "9".toCharArray()[0]) };
    public final static byte[] CMD_PRINTLOGO_FROM_FLASH0 = { ((byte) "P".toCharArray()[0]), ((byte) "0".toCharArray()[0]) };
    public final static byte[] CMD_PRINTLOGO_FROM_FLASH1 = { ((byte) "P".toCharArray()[0]), ((byte) "1".toCharArray()[0]) };
    public final static byte[] CMD_PRINT_BARCODE = { ((byte) "Q".toCharArray()[0]), ((byte) "0".toCharArray()[0]) };

	/**
	 * byte[] keys use identity equals and hashCode. A lookup finds an entry only when given the
	 * same array object, such as one of the constants above, not an equal copy.
	 */
	public final static HashMap<byte[], String> BTPRINTER_COMMAND_MAP = new HashMap<byte[], String>();
}
