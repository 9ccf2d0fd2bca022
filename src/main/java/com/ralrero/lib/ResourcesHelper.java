/*
 * Looks up string resources by id through a given Context, through the base Context of a wrapper
 * around it, or through its application Context. Each path logs a warning and returns null when
 * the context or its Resources are missing. The lookups are static, so the shared instance
 * returned by getInstance is not needed to call them.
 */
package com.ralrero.lib;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

public class ResourcesHelper 
{
	private static final String m_className = ResourcesHelper.class.getSimpleName();

	
	private static ResourcesHelper m_inst = null;

	public static ResourcesHelper getInstance(boolean bForceNew)
	{
		if(bForceNew)
		{
			m_inst = null;
		}

		return getInstance();
	}

	public static ResourcesHelper getInstance()
	{
		if(m_inst == null)
		{
			m_inst = new ResourcesHelper();
		}

		return m_inst;
	}

	/**
	 * A ContextWrapper built around context returns that same context from getBaseContext, so the
	 * lookup uses context's own Resources.
	 */
	public static String getBaseContextString(Context context, int id)
	{
		String result = null;

		if(context == null)
		{
			Logger.w(m_className, "getBaseContextString, context is null");
			return result;
		}

		ContextWrapper cw = new ContextWrapper(context);	
		Resources res = cw.getBaseContext().getResources();
		if(res == null)
		{
			Logger.w(m_className, "getBaseContextString, res is null");
			return result;
		}
		
		// getString throws Resources.NotFoundException for an id that has no string resource.
		result = res.getString(id);
		
		return result;
	}

	
	public static String getContextString(Context context, int id)
	{
		String result = null;

		if(context == null)
		{
			Logger.w(m_className, "getContextString, context is null");
			return result;
		}

		Resources res = context.getResources();
		if(res == null)
		{
			Logger.w(m_className, "getContextString, res is null");
			return result;
		}
		
		result = res.getString(id);
		
		return result;
	}

	/**
	 * Resolves the string through the application Context, not the Context passed in.
	 */
	public static String getApplicationContextString(Context context, int id)
	{
		String result = null;

		if(context == null)
		{
			Logger.w(m_className, "getApplicationContextString, context is null");
			return result;
		}

		Context appContext = getApplicationContext(context);
		if(appContext == null)
		{
			Logger.w(m_className, "getApplicationContextString, appContext is null");
			return result;
		}

		return getContextString(appContext, id);
	}

	
   	/**
   	 * Returns null only when context is null or getApplicationContext yields null.
   	 */
   	private static Context getApplicationContext(Context context)
   	{
   		Context appContext = null;

		if(context == null)
		{
			Logger.w(m_className, "getApplicationContext, context is null");
			return appContext;
		}

		appContext = context.getApplicationContext();
		return appContext;
	}

}
