/*
 * Fixed buffer size constants; K_TBufSize is derived as K_BufSize plus K_BufOffset, 768 + 64 =
 * 832, so editing either changes it.
 */
package com.ralrero.lib.sp530.constant;

public class BufmanConstant 
{
	public static final int K_HeadSize = 16;
	public static final int K_BufOffset = 64;
	public static final int K_BufSize = 768;
	public static final int K_AppendSize = 8;
	public static final int K_TBufSize = K_BufSize+K_BufOffset;
	public static final int K_T2BufSize = 1688;
	public static final int K_2BufSize = 1624;
}
