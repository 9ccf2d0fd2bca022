package com.ralrero.lib.sp530.constant;

public class SP530Constant {

    public SP530Constant() {

    }

    public static final int TIME_WAIT_PRESENTCARD_INMS = 30000; //wait for 30 secs for card presented

    /**
     * Every user shares this array, so writing into it changes the bytes for all callers.
     */
    public static final byte[] DATABYTES_SHOWSTATUS = new byte[] {0x4D, 0x05, 0x48, 0x45, 0x4C, 0x4C, 0x4F};
}
