/*
 * CheckedTextView whose every constructor keeps the context in m_context for subclasses and then
 * hands itself to the shared FontCacheHelper instance's initHKFont, so that helper runs on
 * construction.
 */
package com.ralrero.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import com.ralrero.lib.FontCacheHelper;

public class HKFontCheckedTextView extends CheckedTextView {
    protected Context m_context;

    public HKFontCheckedTextView(Context context) {
        super(context);
        m_context=context;
        initHKFont( context );
    }

    public HKFontCheckedTextView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        m_context=context;
        initHKFont(context);
    }

    public HKFontCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_context=context;
        initHKFont(context);
    }

    /**
     * Public, so callers can run it again. Every call uses the one singleton instance.
     */
    public void initHKFont( Context context ){
        FontCacheHelper instFontCacheHelper= FontCacheHelper.getInstance();
        instFontCacheHelper.initHKFont( context, this );
    }
}
