/*
 * Gives the byte lengths of a WORD (2) and a DWORD (4) as constants in nested classes.
 */
package com.ralrero.lib.constant;

public class DataTypeConstant
{
	public class WORD
	{
		public final static int length_byte = 2;
	}
	
	public final class DWORD
	{
		public final static int length_byte = 4;
	}
}
