/*
 * Byte values for the printer protocol: command ids, status and option values, and ESC commands
 * given as short byte arrays. Data_BP80 builds a packet by writing ESC_VAL first and then one of
 * these arrays, so the arrays hold only what follows the escape byte.
 */
package com.ralrero.lib.printer.bp80.constant;

import java.util.HashMap;

public class BTPrinterProtocolConstant
{

    public final static int LENGTH_HEADER_PRINTSTART = 4;
    public final static byte CMD_HEADER=0x00;
    /**
     * 0x1B is the ASCII escape character, which opens every packet Data_BP80 builds.
     */
    public final static byte ESC_VAL=0x1B;
    /**
     * ON_VAL and OFF_VAL are the ASCII characters '1' and '0' (0x31 and 0x30), not the numbers 1
     * and 0.
     */
    public final static byte ON_VAL='1';
    public final static byte OFF_VAL='0';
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
     * Values above 0x7F need the byte cast, so 0xF0 is stored as -16. Compare against these
     * constants rather than against int literals such as 0xF0.
     */
    public final static byte K_CMD_MFG_PRINT_TEST            	= (byte) 0xF0;
    public final static byte K_CMD_MFG_LED_TEST              	= (byte) 0xF1;
    public final static byte K_CMD_MFG_BT_TEST               	= (byte) 0xF2;
    public final static byte K_CMD_MFG_KBD_TEST              	= (byte) 0xF3;
    public final static byte K_CMD_MFG_SFL_TEST              	= (byte) 0xF4;
    public final static byte K_CMD_MAX                          = (byte) 0xF1;
    

	/**
	 * Toggle commands pair a letter with ON_VAL or OFF_VAL. For example, CMD_BOLD_ON yields the
	 * packet 0x1B 0x42 0x31.
	 */
	public final static byte[] CMD_BOLD_OFF = { 'B', OFF_VAL };
	public final static byte[] CMD_BOLD_ON = { 'B', ON_VAL };
	public final static byte[] CMD_UNDERLINE_OFF = { 'U', OFF_VAL };
	public final static byte[] CMD_UNDERLINE_ON = { 'U', ON_VAL };

	public final static byte[] CMD_INVERTED_OFF = { 'I', OFF_VAL };
	public final static byte[] CMD_INVERTED_ON = { 'I', ON_VAL };
	public final static byte[] CMD_DOUBLEWIDTH_OFF = { 'W', OFF_VAL };
    public final static byte[] CMD_DOUBLEWIDTH_ON = { 'W', ON_VAL };
    
	public final static byte[] CMD_DOUBLEHEIGHT_OFF = { 'H', OFF_VAL };
	public final static byte[] CMD_DOUBLEHEIGHT_ON = { 'H', ON_VAL };
	/**
	 * Unlike the toggles, font numbers are raw bytes 0x00 to 0x06, not ASCII digits.
	 */
	public final static byte[] CMD_SELECTFONTTYPE_ZERO = { 'F', 0x00 };
	public final static byte[] CMD_SELECTFONTTYPE_ONE = { 'F', 0x01 };
	public final static byte[] CMD_SELECTFONTTYPE_TWO = { 'F', 0x02 };
	public final static byte[] CMD_SELECTFONTTYPE_THREE = { 'F', 0x03 };

	public final static byte[] CMD_SELECTFONTTYPE_FOUR = { 'F', 0x04 };
	public final static byte[] CMD_SELECTFONTTYPE_FIVE = { 'F', 0x05 };
	public final static byte[] CMD_SELECTFONTTYPE_SIX = { 'F', 0x06 };
	/**
	 * These commands are a bare letter with no argument byte.
	 */
	public final static byte[] CMD_FEEDPAPER = { 'J' };
    public final static byte[] CMD_PRINTGRAPHIC = { 'K' };
    public final static byte[] CMD_RESETPRINTER = { '@' };
    public final static byte[] CMD_HALFDOTMODE_OFF = { 'D', OFF_VAL };
    public final static byte[] CMD_HALFDOTMODE_ON = { 'D', ON_VAL };
    public final static byte[] CMD_RMD_OFF = { 'R', OFF_VAL };
    public final static byte[] CMD_RMD_ON = { 'R', ON_VAL };
    /**
     * Logo slot selectors are the ASCII digits '0', '1' and '9', not raw bytes.
     */
    public final static byte[] CMD_STORELOGO_FLASH0 = { 'S', '0' };
    public final static byte[] CMD_STORELOGO_FLASH1 = { 'S', '1' };
    public final static byte[] CMD_STORELOGO_RAM = { 'S', '9' };
    public final static byte[] CMD_PRINTLOGO_FROM_FLASH0 = { 'P', '0' };
    public final static byte[] CMD_PRINTLOGO_FROM_FLASH1 = { 'P', '1' };
    public final static byte[] CMD_PRINT_BARCODE = { 'Q', '0' };

	/**
	 * HashMap keys of type byte[] compare by array identity. A lookup therefore matches only the
	 * very array instance that was stored, not another array with equal contents.
	 */
	public final static HashMap<byte[], String> BTPRINTER_COMMAND_MAP = new HashMap<byte[], String>();
}
