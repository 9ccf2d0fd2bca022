/*
 * Builds, at class initialisation, the app's root path under external storage and the data
 * subfolder path inside it; both stay fixed afterwards.
 */
package com.ralrero.lib.conf;

import android.os.Environment;

public class RalreroPathClass
{
	public static final String ROOTDIR = "ralrero";
	public static final String DATADIR = "data";
	
	public static final String EXTERNAL_ROOTPATH = Environment.getExternalStorageDirectory().getPath() + "/" + ROOTDIR;
	public static final String EXTERNAL_DATAPATH = EXTERNAL_ROOTPATH + "/" + DATADIR;
}
