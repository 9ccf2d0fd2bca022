package com.ralrero.lib.view;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * Single line HK font TextView that shrinks its text size so the text fits the available width.
 */
public class HKFontSingleLineTextView extends HKFontTextView {
	
	
	  // Attributes
    private Paint mTestPaint;
    /**
     * Captured once in initSingleLine and never updated, so it is the largest size refitText will
     * use, and text can grow back to it.
     */
    private float defaultTextSize;

    /**
     * Constructor override
     *
     * @param context
     */
    public HKFontSingleLineTextView(Context context)
    {
        super(context);
        // Runs after the superclass constructor's initHKFont, so the paint copy and default size
        // are taken after that setup.
        initSingleLine();
    }

    /**
     * Overload the constructor.
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public HKFontSingleLineTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initSingleLine();
    }

    /**
     * Overload the constructor.
     *
     * @param context
     * @param attrs
     */
    public HKFontSingleLineTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initSingleLine();
    }

    /**
     * initialize and setup single line component.
     */
     private void initSingleLine()
    {
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);

        mTestPaint = new Paint();
        // Copy the view's paint so measurements use the same typeface and flags as the drawn text.
        mTestPaint.set(this.getPaint());
		defaultTextSize = this.getTextSize();
    }


    /**
     * Resize the font so the specified text fits in the text box * assuming
     * the text box is the specified width.
     */
     private void refitText(String text, int textWidth)
    {
        // No width or no text: the current size is kept.
        if (textWidth <= 0 || text.isEmpty())
        {
            return;
        }

        int targetWidth = textWidth - this.getPaddingLeft()
                - this.getPaddingRight();

        // The search floor is 2 px, so a usable width of 2 px or less is skipped.
        if(targetWidth<=2)
        	return;
        
        mTestPaint.set(this.getPaint());
        mTestPaint.setTextSize(defaultTextSize);
        
        // Restores the default size when the text fits again after an earlier shrink.
        if(mTestPaint.measureText(text) <= targetWidth)
        {
        	setTextSize(TypedValue.COMPLEX_UNIT_PX,defaultTextSize);
        	return;
        }

        float hi = defaultTextSize;
        float lo = 2;
        final float threshold = 0.5f;
        // Bisection until the range is at most 0.5 px; from 40 to 2 that takes 7 passes.
        while ((hi - lo) > threshold)
        {
            float size = (hi + lo) / 2;
            mTestPaint.setTextSize(size);
            if (mTestPaint.measureText(text) >= targetWidth)
                hi = size; // too big
            else
                lo = size; // too small
        }
        // Use lo so that we undershoot rather than overshoot
        setTextSize(TypedValue.COMPLEX_UNIT_PX, lo);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int height = getMeasuredHeight();
        refitText(this.getText().toString(), parentWidth);
        // The width is always the spec size, whatever the mode; the height comes from the measure
        // before the refit.
        this.setMeasuredDimension(parentWidth, height);
    }

}
