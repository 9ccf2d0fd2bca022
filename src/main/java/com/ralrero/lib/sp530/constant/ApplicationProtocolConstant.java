package com.ralrero.lib.sp530.constant;

import java.util.HashMap;

/**
 * Frame sizes for the application protocol. Header and tail lengths depend on the format
 * identifier, so pick the pair that matches FI.
 */
public class ApplicationProtocolConstant {

    /**
     * FI zero adds 8 + 3 = 11 bytes around the payload; a 20-byte payload gives a 31-byte frame.
     */
    public static final int 	LENGTH_HEADER_FI_ZERO = 8; 					// STX + LEN1 + LEN2 + FI + CMD + ENCRYP + LEN3 + LEN4
    public static final int 	LENGTH_TAIL_FI_ZERO = 3; 						// CRC (2bytes) + 0x03
    /**
     * FI one adds 13 + 5 = 18 bytes around the payload, 7 more than FI zero.
     */
    public static final int 	LENGTH_HEADER_FI_ONE = 13;
    public static final int 	LENGTH_TAIL_FI_ONE = 5; 						// ReplyTime + CRC (2bytes) + 0x03

    public static final int  	APPLICATION_POS_HEADER_STX = 0;				// STX byte position in the header

    /**
     * Both identifiers are four bytes and differ only in the last byte, so compare all four.
     */
    public static final byte 	FORMAT_IDENTIFIER_ZERO [] = {0x0,0x0,0x0,0x0};
    public static final byte 	FORMAT_IDENTIFIER_ONE [] = {0x0,0x0,0x0,0x1};

    //Command Name
    public static final byte  S3INS_ECHO =    0; // Echoes
    public static final byte  S3INS_INIT_MODE=1; // Initialise mode
    public static final byte  S3INS_INIT_AUTH=2; // Initialise authentication
    public static final byte  S3INS_MUTU_AUTH=3; // Mutual authentication
    public static final byte  S3INS_PP300=    4; // PIN pad 300 Command
    public static final byte  S3INS_GEN_KEY = 0x10; // Generate Keys
    public static final byte  S3INS_ESETUP =  0x11; // Setup e-Payment (Offline)
    public static final byte  S3INS_PARA_PUT= 0x12; // e-Payment Parameter Put (Offline)
    public static final byte  S3INS_PARA_GET= 0x13; // e-Payment Parameter Get (Offline)
    public static final byte  S3INS_ETAG_PUT= 0x14; // e-Payment Tag Put (Offline)
    public static final byte  S3INS_ETAG_GET= 0x15; // e-Payment Tag Get (Offline)
    public static final byte  S3INS_EMVSETUP= 0x16; // EMV initialisation (Offline)
    public static final byte  S3INS_EMVCALL=  0x17; // EMV Kernel CAll (Offline)
    public static final byte  S3INS_ICCCMD =  0x18; // ISO 7816-4 (Offline)
    public static final byte  S3INS_TAGCARD=  0x19; // Contactless tag pkg (Offline)
    public static final byte  S3INS_SYS_FUNC= 0x1A; // System Commands
    public static final byte  S3INS_TRANS=    0x20; // Generate Transaction (Host)
    public static final byte  S3INS_RESET  =  0x21; // Reset (Host)
    public static final byte  S3INS_SHOW_STAT=0x22; // Show Status (Host)
    public static final byte  S3INS_FULL_EMV= 0x23; // Full EMV transactions (Host)

    /**
     * Keyed by the S3INS instruction codes above, mapping each one to its constant name for
     * logging. Keys are Byte. Looking up with an int boxes it to Integer, which never matches, so
     * cast to byte first.
     */
    public static final HashMap<Byte, String> S3INS_COMMAND_MAP = new HashMap<Byte, String>();

    // For S3RC - command response
    public static final byte S3RC_OK =              0; //Successful operation
    public static final byte S3RC_CANCEL =          0x40; // Oper cancelled
    public static final byte S3RC_TIMEOUT =         0x41; // Oper timeout
    public static final byte S3RC_MORE_CARDS =      0x42; // Multiple cards presented
    /**
     * Codes from 0x80 up need the cast and are negative as Java bytes (0x80 is -128). Mask an int
     * read from a stream with 0xFF before comparing.
     */
    public static final byte S3RC_ERR =             (byte) 0x80; // Oper fail
    public static final byte S3RC_ERR_CSUM =        (byte) 0x81; // Bad checksum
    public static final byte S3RC_ERR_DATA =        (byte) 0x82; // Bad data content
    public static final byte S3RC_ERR_FMT =         (byte) 0x83; // Bad frame format
    public static final byte S3RC_ERR_MEM =         (byte) 0x84; // Insufficient mem
    public static final byte S3RC_ERR_KEY =         (byte) 0x85; // Unknown key
    public static final byte S3RC_ERR_INS =         (byte) 0x86; // Unknown instruction
    public static final byte S3RC_ERR_KVC =         (byte) 0x87; // Key mismatch
    public static final byte S3RC_ERR_SEQ =         (byte) 0x88; // Bad seq num
    public static final byte S3RC_ERR_PREL =        (byte) 0x89; // Bad plug rel
    /**
     * Blank final, so the static block must assign it exactly once before use.
     */
    public static final HashMap<Byte, String> S3RC_RESPONSE_MAP;

    static {
        // A code missing from these puts has no name in the map. A second put with the same key
        // replaces the first name.
        S3INS_COMMAND_MAP.put(S3INS_ECHO , "S3INS_ECHO");
        S3INS_COMMAND_MAP.put(S3INS_INIT_MODE , "S3INS_INIT_MODE");
        S3INS_COMMAND_MAP.put(S3INS_INIT_AUTH , "S3INS_INIT_AUTH");
        S3INS_COMMAND_MAP.put(S3INS_MUTU_AUTH , "S3INS_MUTU_AUTH");
        S3INS_COMMAND_MAP.put(S3INS_PP300 , "S3INS_PP300");
        S3INS_COMMAND_MAP.put(S3INS_GEN_KEY , "S3INS_GEN_KEY");
        S3INS_COMMAND_MAP.put(S3INS_ESETUP , "S3INS_ESETUP");
        S3INS_COMMAND_MAP.put(S3INS_PARA_PUT , "S3INS_PARA_PUT");
        S3INS_COMMAND_MAP.put(S3INS_PARA_GET , "S3INS_PARA_GET");
        S3INS_COMMAND_MAP.put(S3INS_ETAG_PUT , "S3INS_ETAG_PUT");
        S3INS_COMMAND_MAP.put(S3INS_ETAG_GET , "S3INS_ETAG_GET");
        S3INS_COMMAND_MAP.put(S3INS_EMVSETUP , "S3INS_EMVSETUP");
        S3INS_COMMAND_MAP.put(S3INS_EMVCALL , "S3INS_EMVCALL");
        S3INS_COMMAND_MAP.put(S3INS_ICCCMD , "S3INS_ICCCMD");
        S3INS_COMMAND_MAP.put(S3INS_TAGCARD , "S3INS_TAGCARD");
        S3INS_COMMAND_MAP.put(S3INS_SYS_FUNC , "S3INS_SYS_FUNC");
        S3INS_COMMAND_MAP.put(S3INS_TRANS , "S3INS_TRANS");
        S3INS_COMMAND_MAP.put(S3INS_RESET , "S3INS_RESET");
        S3INS_COMMAND_MAP.put(S3INS_SHOW_STAT , "S3INS_SHOW_STAT");
        S3INS_COMMAND_MAP.put(S3INS_FULL_EMV , "S3INS_FULL_EMV");

        S3RC_RESPONSE_MAP = new HashMap<Byte, String>();
        S3RC_RESPONSE_MAP.put(S3RC_OK , "S3RC_OK");
        S3RC_RESPONSE_MAP.put(S3RC_CANCEL , "S3RC_CANCEL");
        S3RC_RESPONSE_MAP.put(S3RC_TIMEOUT , "S3RC_TIMEOUT");
        S3RC_RESPONSE_MAP.put(S3RC_MORE_CARDS , "S3RC_MORE_CARDS");
        S3RC_RESPONSE_MAP.put(S3RC_ERR , "S3RC_ERR");
        S3RC_RESPONSE_MAP.put(S3RC_ERR_CSUM , "S3RC_ERR_CSUM");
        S3RC_RESPONSE_MAP.put(S3RC_ERR_DATA , "S3RC_ERR_DATA");
        S3RC_RESPONSE_MAP.put(S3RC_ERR_FMT , "S3RC_ERR_FMT");
        S3RC_RESPONSE_MAP.put(S3RC_ERR_MEM , "S3RC_ERR_MEM");
        S3RC_RESPONSE_MAP.put(S3RC_ERR_KEY , "S3RC_ERR_KEY");
        S3RC_RESPONSE_MAP.put(S3RC_ERR_INS , "S3RC_ERR_INS");
        S3RC_RESPONSE_MAP.put(S3RC_ERR_KVC , "S3RC_ERR_KVC");
        S3RC_RESPONSE_MAP.put(S3RC_ERR_SEQ , "S3RC_ERR_SEQ");
        S3RC_RESPONSE_MAP.put(S3RC_ERR_PREL , "S3RC_ERR_PREL");
    }
}
