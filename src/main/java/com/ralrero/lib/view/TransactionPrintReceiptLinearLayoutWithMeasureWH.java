/*
 * Records this layout's own width and height on the first layout pass that yields them, then gives
 * a registered child view those dimensions multiplied by a scale factor. The resize runs once for
 * each call to setScaledLayoutView and is posted to a Handler instead of being applied inside
 * onLayout.
 */
package com.ralrero.lib.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.ralrero.lib.Logger;

public class TransactionPrintReceiptLinearLayoutWithMeasureWH extends LinearLayout {
	private static final String m_className = "TransactionPrintReceiptLinearLayoutWithMeasureWH";
	private Context m_context;
	private int m_width;
	private int m_height;
	/**
	 * True once the scaled size has been posted for the current m_scaledView, so later layout
	 * passes skip it.
	 */
	private boolean m_bSetScaledView;
	private View m_scaledView;
	private float m_scaleFactor;
	private boolean m_bSetLayoutParameter;
	
	public TransactionPrintReceiptLinearLayoutWithMeasureWH(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	public TransactionPrintReceiptLinearLayoutWithMeasureWH(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TransactionPrintReceiptLinearLayoutWithMeasureWH(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		m_context = context;
		m_width = -1;
		m_height = -1;
		m_bSetScaledView = false;
		m_scaledView = null;
		m_scaleFactor = 1.0f;
		m_bSetLayoutParameter = false;
	}
	
	/**
	 * Clearing the flag makes the next onLayout apply the new view and factor, even if a size was
	 * already set.
	 */
	public void setScaledLayoutView(View v, float scaleFactor) {
		m_bSetScaledView = false;
		m_scaledView = v;
		m_scaleFactor = scaleFactor;
	}
		
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The measured size is captured only once, so later changes to the bounds are not picked
		// up.
		if(!m_bSetLayoutParameter) {
			m_width = r - l;
			m_height = b - t;
			if(m_width > -1 && m_height > -1) {
				m_bSetLayoutParameter = true;
				Logger.i(m_className, "m_width: " + m_width + ", m_height: " + m_height);
			}
		}
				
		if(m_width <= -1 || m_height <= -1 || m_scaledView == null || m_bSetScaledView == true) {
			//do nothing
		}
		else {
			final LinearLayout.LayoutParams lp;
			Logger.i(m_className, "onLayout, task2");
			m_bSetScaledView = true;
			// The int cast truncates, so 400x600 with factor 0.5 gives 200x300.
			int scaledWidth = (int)(m_width*m_scaleFactor);
			int scaledHeight = (int)(m_height*m_scaleFactor);
			Logger.i(m_className, "onLayout, task2, scaledWidth: " + scaledWidth + ", scaledHeight: " + scaledHeight);
			lp = new LinearLayout.LayoutParams(scaledWidth, scaledHeight); 
			// Posting defers setLayoutParams until after the current layout pass finishes.
			Handler handler = new Handler();
			handler.post(new Runnable() { 
				@Override
				public void run() {
					m_scaledView.setLayoutParams(lp);
				}
			});
		}
	}
}
