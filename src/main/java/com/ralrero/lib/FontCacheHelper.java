package com.ralrero.lib;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.Hashtable;

public class FontCacheHelper {
	private static FontCacheHelper m_inst = null;
	private static String m_className = "FontCacheHelper";
	
	private Hashtable<String, Typeface> m_fontCache = new Hashtable<String, Typeface>();
	
    public static FontCacheHelper getInstance(boolean bForceNew) {
    	if (bForceNew) {
    		if (m_inst != null) {
    			m_inst = null;
    		}
    	}
    	
    	return getInstance();
    } // public static FontCacheHelper getInstance(boolean bForceNew)
	
	public static FontCacheHelper getInstance() {
		if (m_inst == null) m_inst = new FontCacheHelper();
		return m_inst;
	} // public static FontCacheHelper getInstance()


	private FontCacheHelper() {
		super();
	}

	public Typeface get(final Context context, final String name) {
		Typeface tf = m_fontCache.get(name);
		if (tf == null) {
			try {
				tf = Typeface.createFromAsset(context.getAssets(), name);
			}
			catch (Exception e) {
				return null;
			}
			m_fontCache.put(name, tf);
		}
		return tf;
	} // public Typeface get(final Context context, final String name) {
	
	
	public void initHKFont(final Context context, final TextView tv) {
		if (context == null || tv == null) return;
		Typeface tf = get(context, "MHeiHK-Light.ttf");
		if (tf != null) tv.setTypeface(tf);
	} // public void initHKFont(final Context context, final TextView tv) 
	
	
	
} // public class FontCacheHelper
