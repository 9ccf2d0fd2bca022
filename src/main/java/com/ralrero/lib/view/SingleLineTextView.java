package com.ralrero.lib.view;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Single line TextView that shrinks its text size so the text fits the available width.
 */
public class SingleLineTextView extends TextView {
	
	
  // Attributes
	 private Paint mTestPaint;
	 /**
	  * Upper bound for shrinking, read once after TextView applied its attributes.
	  */
	 private float defaultTextSize;

	 /**
    * Constructor override
    *
    * @param context
    */
   public SingleLineTextView(Context context)
   {
       super(context);
       initSingleLine();
   }

   /**
    * Overload the constructor.
    *
    * @param context
    * @param attrs
    * @param defStyle
    */
   public SingleLineTextView(Context context, AttributeSet attrs, int defStyle)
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
   public SingleLineTextView(Context context, AttributeSet attrs)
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
       // The copy gives the same typeface and flags as the drawn text; size is set per trial.
       mTestPaint.set(this.getPaint());
		defaultTextSize = this.getTextSize();
   }


   /**
    * Resize the font so the specified text fits in the text box * assuming
    * the text box is the specified width.
    */
    private void refitText(String text, int textWidth)
   {
       // Unknown width or empty text leaves the size unchanged.
       if (textWidth <= 0 || text.isEmpty())
       {
           return;
       }

       int targetWidth = textWidth - this.getPaddingLeft()
               - this.getPaddingRight();

       // The bisection floor is 2 px; nothing to fit at or below it.
       if(targetWidth<=2)
       	return;
       
       mTestPaint.set(this.getPaint());
       mTestPaint.setTextSize(defaultTextSize);
       
       // Reset to the default here so text that shrank before can grow back.
       if(mTestPaint.measureText(text) <= targetWidth)
       {
       	setTextSize(TypedValue.COMPLEX_UNIT_PX,defaultTextSize);
       	return;
       }

       float hi = defaultTextSize;
       float lo = 2;
       final float threshold = 0.5f;
       // Halves the range each pass until it is at most 0.5 px; lo never measured as wide as the
       // target.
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
       // Width is forced to the spec size in any mode; the height is from the measure done before
       // refitting.
       this.setMeasuredDimension(parentWidth, height);
   }

}
