package com.ralrero.lib.sp530app.constant;

/**
 * Keys and random numbers are hex strings with two digits per byte. A 32-digit key is 16 bytes,
 * and a 16-digit random number is 8 bytes.
 */
public class S3_AuthConstant {
    //For Select MRMK (Master Shared Key)
    public static final boolean FLAG_SELECTMRMK = true;
    public static final String IDX_MRMK = "00"; //use mrmk (master rmk)
    public static final String MRMK = "00000000000000000000000000000000"; //mrmk (Master rmk)
    //First
    public static final String IDX_RMK = "01"; //Index
    public static final String RMK = "11111111111111111111111111111111"; //Rmk

    public static final String SKEY = "00000000000000000000000000000000";
    // Examples of the two random numbers' form: each authentication draws fresh ones.
    public static final String TRAND = "1234567890ABCDEF"; //AuthCmd Random Number - Terminal(H)
    public static final String RRAND = "0EF1D2955D3A5DA8"; //AuthCmd Random Number - Reader(A0)
    public static final String MODE_MUTU_AUTH = "03"; //mutual authentication
}
