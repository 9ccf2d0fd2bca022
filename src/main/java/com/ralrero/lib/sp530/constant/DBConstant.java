/*
 * Table name plus a clear age of 7*24*60*60 = 604800 seconds, one week.
 */
package com.ralrero.lib.sp530.constant;

public class DBConstant 
{
	public static final String TABLE_TRANSSUMMARYDETAIL = "table_transsummarydetail";
	
	public static final int DBTRANSSUMMARYDETAIL_CLEAR_AGEINSEC = 7*24*60*60; // in seconds
}
