package com.ralrero.lib.printer.bp80.constant;

@Deprecated
public class BP80_BufmanConstant {
    public final static int K_HeadSize= 16; /* Size of buffer head */
    public final static int K_BufOffset= 64; /* Offset of print data buffer */
    public final static int K_BufSize= 768; /* Size of print data buffer */
    public final static int K_AppendSize= 8; /* Size of area for appending after print */
    /**
     * Equals K_BufOffset plus K_BufSize: 64 + 768 = 832.
     */
    public final static int K_TBufSize= 832; /* Size of buffer(earth) */
    /**
     * Exceeds 2 × K_TBufSize (1664) by 24 bytes.
     */
    public final static int K_T2BufSize= 1688;
                                              /* Size of double buffer(earth) */
}
