/*
 * Defines the three Environment values that Config switches between.
 */
package com.ralrero.lib.conf;

public class Const
{
	public enum Environment
	{
		DEV, 
		PREVIEW, 
		PRO
	};
}
