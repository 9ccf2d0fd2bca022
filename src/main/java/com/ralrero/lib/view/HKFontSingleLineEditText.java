package com.ralrero.lib.view;

import android.content.Context;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Single-line edit box that ellipsizes at the end and shrinks its font until the text fits the
 * measured width.
 */
public class HKFontSingleLineEditText extends HKFontEditText {
    private Paint mTestPaint;
    private float defaultTextSize;

    private TextWatcher m_textWatcher;
    public HKFontSingleLineEditText(Context context) {
        super(context);
        initHKFontSingleLineEditText();
    }

    public HKFontSingleLineEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHKFontSingleLineEditText();
    }

    public HKFontSingleLineEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHKFontSingleLineEditText();
    }


    private void initHKFontSingleLineEditText(){
        initSingleLine();
        initTextWatcher();
    }

    private void initTextWatcher(){
        m_textWatcher=new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit forces a new measure, which is where onMeasure refits the text size.
                requestLayout();
                invalidate();
            }
        };
        this.addTextChangedListener(m_textWatcher);
    }

    private void initSingleLine() {
        this.setSingleLine();
        this.setEllipsize(TextUtils.TruncateAt.END);
        // A separate paint lets trial sizes be measured without touching the one used for drawing.
        mTestPaint = new Paint();
        mTestPaint.set(this.getPaint());
        // max size defaults to the initially specified text size
        defaultTextSize = this.getTextSize();
    }

    /**
     * Re size the font so the specified text fits in the text box
     * assuming the text box is the specified width.
     */
    private void refitText(String text, int textWidth) {
        // Empty text or no width keeps whatever size was last set; it is not reset to the default.
        if (textWidth <= 0 || text.isEmpty())
            return;
        int targetWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();
        if (targetWidth <= 2)
            return;

        // first try if max size is good
        mTestPaint.set(this.getPaint());
        mTestPaint.setTextSize(defaultTextSize);
        float size0 = defaultTextSize;
        if(mTestPaint.measureText(text) <= targetWidth) {
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
            return;
        }

        // not good, so keep the size between 2 values
        float size1 = 2;
        float sizeFinal;
        final float THRESHOLD = .5f;

        // binary search loop while the difference between size0 and size1 is greater than the THRESHOLD
        while(size0 - size1 > THRESHOLD) {
            float sizeTest = (size0 + size1) / 2;
            mTestPaint.setTextSize(sizeTest);
            if(mTestPaint.measureText(text) >= targetWidth) size0 = sizeTest; // too big
            else size1 = sizeTest ; // too small
        }

        // the size1 is the safe size for the text
        sizeFinal = size1;
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeFinal);
    }



    /**
     * Resize the font so the specified text fits in the text box
     * assuming the text box is the specified width.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = getMeasuredHeight();
        refitText(this.getText().toString(), parentWidth);
        // Width is always the full spec size, whatever the spec mode; height comes from the
        // measure done before refitting.
        this.setMeasuredDimension(parentWidth, height);
    }

}
