/*
 * Reads screen size and density from a Context and turns them into pixel/dp conversions and scale
 * factors for fitting content to the screen. A lazily created singleton caches the last
 * DisplayMetrics and Display. Each density or size method calls fetchParams first, so the cache
 * reflects the latest non-null context, and a null context reuses whatever was fetched before. The
 * fit-screen methods take the screen size from getScreenSize and return 1 when the context is null
 * or a dimension is below 1.
 */
package com.ralrero.lib;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

public class DisplayHelper
{
	public static DisplayHelper getInstance()
	{
		if (m_inst==null)
		{
			m_inst = new DisplayHelper();
		}
		return m_inst;
	}
	
	private static String m_className = "DisplayHelper";
	private static DisplayHelper m_inst = null;
	
	/**
	 * Stays null until fetchParams sees a non-null context, and is kept even when later calls pass
	 * null.
	 */
	DisplayMetrics m_displayMetrics;
	Display m_display;
	
	private DisplayHelper()
	{
		m_displayMetrics = null;
		m_display = null;
	}
	
	//Handles the compatibility issue for devices below API level 13
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public int[] getScreenSize(Context context)
	{
		int width = 0;
		int height = 0;
		WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		
		// Display.getSize exists from API 13 on; older versions fall back to getWidth and
		// getHeight.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
		   // 13 and above
		   Point size = new Point();
		   w.getDefaultDisplay().getSize(size);
		   width = size.x;
		   height = size.y;
		 }
		else
		{
		   //Below 13
		   Display d = w.getDefaultDisplay(); 
		   width = d.getWidth(); 
		   height = d.getHeight(); 
		}
 
		return new int[] {width, height};
	}
	
	private void fetchParams(Context context)
	{
		if (context!=null)
		{
			m_displayMetrics = context.getResources().getDisplayMetrics();
			m_display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		}
	}
	
	public int convertDpToPixel(Context context, float dp) 
	{
		fetchParams(context);
		
		float scaledDensity = 1.0f;
		// Uses scaledDensity, which includes the user's font scale, not plain density; missing or
		// zero metrics leave a factor of 1.
		if (m_displayMetrics!=null && m_displayMetrics.scaledDensity > 0)
		{
			 scaledDensity = m_displayMetrics.scaledDensity;
		}
		
	    // For example, 10 dp at scaledDensity 2.0 gives 20 px, and the cast truncates any
	    // fraction.
	    float px = dp * scaledDensity;
	    return (int) px;
	}
	
	public int convertPixelsToDp(Context context, float px) 
	{
		fetchParams(context);

		float scaledDensity = 1.0f;
		if (m_displayMetrics!=null && m_displayMetrics.scaledDensity > 0)
		{
			 scaledDensity = m_displayMetrics.scaledDensity;
		}
		
	    // For example, 25 px at 2.0 gives 12.5, which is truncated to 12.
	    float dp = px / scaledDensity;
	    return (int) dp;
	}
	
	public float getScaledDensity(Context context)
	{
		fetchParams(context);
		
		float fRet = 1.0f;
		if (m_displayMetrics!=null)
		{
			fRet = m_displayMetrics.scaledDensity;
		}
		else
		{
			Log.d(m_className, "getScaledDensity() - WARNING: m_displayMetrics is NULL, return value of " + fRet);
		}
		
		return fRet;
	}
	
	public int getWidth(Context context)
	{
		fetchParams(context);
		
		// -1 is returned when no display has been fetched yet.
		int iRet = -1;
		if (m_display!=null)
		{
			iRet = m_display.getWidth();
		}
		else
		{
			Log.d(m_className, "getWidth() - WARNING: m_display is NULL, return value of " + iRet);
		}
		
		return iRet;
	}
	
	public int getHeight(Context context)
	{
		fetchParams(context);
		
		int iRet = -1;
		if (m_display!=null)
		{
			iRet = m_display.getHeight();
		}
		else
		{
			Log.d(m_className, "getHeight() - WARNING: m_display is NULL, return value of " + iRet);
		}
		
		return iRet;
	}
	
	public float getFitScreenScaleFactorByWidth(Context context, int v_width)
	{
		float factor = 1.f;
		
		//input param check
		if (context==null)
		{
			Logger.e(m_className, "context is NULL");
		}
		else if (v_width<1)
		{
			Logger.e(m_className, "input dimension error");
		}
		else
		{
			int[] scnDim = DisplayHelper.getInstance().getScreenSize(context);
			
			// For example, a screen width of 1080 and a v_width of 540 give a factor of 2.0.
			factor = (float)scnDim[0] / (float)v_width;
		}
		
		return factor;
	}
	
	public float getFitScreenScaleFactorByHeight(Context context, int v_height)
	{
		float factor = 1.f;
		
		//input param check
		if (context==null)
		{
			Logger.e(m_className, "context is NULL");
		}
		else if (v_height<1)
		{
			Logger.e(m_className, "input dimension error");
		}
		else
		{
			int[] scnDim = DisplayHelper.getInstance().getScreenSize(context);
			
			factor = (float)scnDim[1] / (float)v_height;
		}
		
		return factor;
	}
	
	public float getFitScreenScaleFactor(Context context, int v_width, int v_height)
	{
		float factor = 1.f;
		
		//input param check
		if (context==null)
		{
			Logger.e(m_className, "context is NULL");
		}
		else if (v_width<1 || v_height<1)
		{
			Logger.e(m_className, "input dimension error");
		}
		else
		{
			int[] scnDim = DisplayHelper.getInstance().getScreenSize(context);
			
			float tmp = (float)scnDim[0] / (float)v_width;
			// Scales to fill the width unless that overflows the height. For example, a 1080x1920
			// screen with 1000x2000 content gives a width factor of 1.08, and 2160 > 1920, so the
			// height factor 0.96 is used.
			if (tmp*v_height>scnDim[1])
			{
				tmp = (float)scnDim[1] / (float)v_height;
			}
			factor = tmp;
		}
		
		return factor;
	}

	
}
