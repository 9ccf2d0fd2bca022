/*
 * Empty Application subclass that adds no behaviour of its own.
 */
package com.ralrero.lib;

import android.app.Application;

public class CustomBaseApplication extends Application
{
	@SuppressWarnings("unused")
	private static final String m_className = "CustomBaseApplication";
	
}
