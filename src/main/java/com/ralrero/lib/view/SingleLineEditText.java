package com.ralrero.lib.view;

import android.content.Context;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

/**
 * This class replace the standard EditText to better support single line 
 * auto adjusted text font and text box size.
 */
public class SingleLineEditText extends EditText {

	
	  // Attributes
	 private Paint mTestPaint;
	 private float defaultTextSize;
	 /**
	  * One watcher per view, added once during construction.
	  */
	 private TextWatcher m_textWatcher;
	
	 /**
     * Constructor override
     *
     * @param context
     */
    public SingleLineEditText(Context context)
    {
        super(context);
        initSingleLineEditText();
    }

    /**
     * Overload the constructor.
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public SingleLineEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initSingleLineEditText();  
    }

    /**
     * Overload the constructor.
     *
     * @param context
     * @param attrs
     */
    public SingleLineEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initSingleLineEditText();        
    }
    
    
    private void initSingleLineEditText()
    {
    	initSingleLine();
    	initTextWatcher();
    }
    
    private void initTextWatcher()
    {
    	m_textWatcher = new TextWatcher() {

			// Only afterTextChanged reacts; the other callbacks are empty.
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

				
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Text size is only refit in onMeasure, so each edit must trigger a new layout
				// pass; invalidate redraws with the new size.
				SingleLineEditText.this.requestLayout();
				SingleLineEditText.this.invalidate();
			}
		};
		
		this.addTextChangedListener(m_textWatcher);
    }

    /**
     * initialize and setup single line component.
     */
     private void initSingleLine()
    {
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);

        mTestPaint = new Paint();
        mTestPaint.set(this.getPaint());
		// Upper bound for shrinking, read once after EditText applied its attributes; later
		// setTextSize calls leave it unchanged.
		defaultTextSize = this.getTextSize();
    }


    /**
     * Resize the font so the specified text fits in the text box * assuming
     * the text box is the specified width.
     */
     private void refitText(String text, int textWidth)
    {
        // Empty input or no width keeps the current size, so a cleared field does not reset the
        // text size.
        if (textWidth <= 0 || text.isEmpty())
        {
            return;
        }

        int targetWidth = textWidth - this.getPaddingLeft()
                - this.getPaddingRight();

        // 2 px is the lower end of the search below.
        if(targetWidth<=2)
        	return;
        
        mTestPaint.set(this.getPaint());
        mTestPaint.setTextSize(defaultTextSize);
        
        // Restores the full size once the edited text fits again.
        if(mTestPaint.measureText(text) <= targetWidth)
        {
        	setTextSize(TypedValue.COMPLEX_UNIT_PX,defaultTextSize);
        	return;
        }

        float hi = defaultTextSize;
        float lo = 2;
        final float threshold = 0.5f;
        // Stops when hi and lo differ by at most 0.5 px; lo always measured narrower than the
        // target, or is the 2 px floor.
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
        // Full spec width is reported even in AT_MOST mode; the height is from the measure before
        // the refit.
        this.setMeasuredDimension(parentWidth, height);
    }

}
