/*
 * Two buffer-count choices, whose toInt returns 1 for K_SingleBuf and 2 for K_DoubleBuf.
 */
package com.ralrero.lib.sp530.constant;

public class BufmanEnum 
{
	public enum buf_size_list	
	{
		K_SingleBuf(1),
		K_DoubleBuf(2);
	
		private final int intValue;
		buf_size_list(int intValue){
			this.intValue = intValue;
		}
		public int toInt() {return intValue;}
	}
}
