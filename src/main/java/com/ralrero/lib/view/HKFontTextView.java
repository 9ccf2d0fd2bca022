/*
 * Android TextView whose constructors each store the context and then ask the shared
 * FontCacheHelper instance to apply the HK font to this view.
 */
package com.ralrero.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralrero.lib.FontCacheHelper;

/**
 * This class replace the standard TextView to support multiple language font display such as HK
 */
public class HKFontTextView extends TextView {
	
	protected Context m_context = null;
	
	public HKFontTextView(Context context) {
		super(context);
		m_context = context;
		initHKFont(context);
	}

	public HKFontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		m_context = context;
		initHKFont(context);
	}

	public HKFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_context = context;
		initHKFont(context);
	}
	
	/**
	 * Public, so callers can reapply the font later. It uses the context argument, not m_context.
	 */
	public void initHKFont(Context context)
	{
		FontCacheHelper instFontCacheHelper = FontCacheHelper.getInstance();
		instFontCacheHelper.initHKFont(context, this);
	}

}
