/*
 * Control action codes are single-bit flags, so several fit in one byte; 0x80 needs a byte cast
 * because it exceeds 127.
 */
package com.ralrero.lib.sp530.constant;

public class EMVCLLevelTwoConstant 
{
	// Operation CLA_CTRLACTION codes
    public static final byte CLACT_SIGNATURE   =    0x01;
    public static final byte CLACT_DEFCVM      =    0x08;
    public static final byte CLACT_ONLINE      =    0x10;
    public static final byte CLACT_REFERRAL    =    0x20;
    public static final byte CLACT_HOSTAPP     =    0x40;
    public static final byte CLACT_APPROVED    =    (byte)0x80;
}
