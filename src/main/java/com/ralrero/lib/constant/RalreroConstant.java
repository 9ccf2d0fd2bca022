/*
 * Holds a single public web address string, URL_RALRERO.
 */
package com.ralrero.lib.constant;

public class RalreroConstant
{
	public final static String URL_RALRERO = "http://www.devicemaker.example";
}
