/*
 * Turns a LinearLayout into a freehand drawing surface that stores strokes as a list of straight
 * segments and draws them in onDraw. onTouchEvent opens a segment on press. On each move,
 * triggerStartNewLine closes the current segment and opens the next one. Release fixes the last
 * end point. All methods share the one lines list and paint. load, setDraw2Center, the export and
 * the getActual methods cast the layout params to LinearLayout.LayoutParams and read their width
 * and height, so the view must already sit in a LinearLayout before they are called.
 */
package com.ralrero.lib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralrero.lib.Logger;
import com.ralrero.lib.data.Data_drawable_lineset;
import com.ralrero.lib.data.Data_line;

import java.util.ArrayList;

public class DrawableLinearLayout extends LinearLayout {

    private static final String m_className = "DrawableLinearLayout";

    private float m_TOLERANTDIST=10; //if the distance of two points (x1, y1), (x2, y2) are less than this number, these two points will be regarded as the same
    private int m_MAXLINES=2000;      //max lines per capture
    private float m_defaultWidthStroke = 2;    //default stroke width before scaling

    /**
     * Every segment is drawn with this paint. After init, only setStrokeWidth changes its width.
     */
    Paint paint = new Paint();
    /**
     * Within one stroke, neighbouring entries share an end point, because a move sets the current
     * segment's stop to where the next one starts. load replaces this list object, so references
     * taken earlier from getLineSet no longer track the view.
     */
    ArrayList<Data_line> lines = new ArrayList();


    private Context m_context;
    private boolean m_bShownMaxLinesReachedToast;
    /**
     * Makes the limit toast appear only once; clear resets it.
     */
    private boolean m_bEditable;
    /**
     * Applied to the view's scale and read back by getActualWidth and getActualHeight.
     */
    private float m_scalingFactor=1;

    public DrawableLinearLayout(Context context) {
        super(context);
        this.m_context=context;
        init();
    }

    public DrawableLinearLayout(Context context, AttributeSet attrs){
        super(context, attrs);
        this.m_context=context;
        init();
    }

    private void init(){

        paint.setAntiAlias(true);
        paint.setStrokeWidth(m_defaultWidthStroke);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);

        // Alpha 00 makes the background fully transparent. Setting any background also lets this
        // view group run onDraw.
        this.setBackgroundColor(Color.parseColor("#00FFFFFF"));
        m_bShownMaxLinesReachedToast=false;

        m_bEditable=true;
    }


    /**
     * Returns the live list, not a copy, so edits show on the next invalidate.
     */
    public ArrayList<Data_line> getLineSet(){
        return lines;
    }


    public void setEditable(boolean bEditable){
        m_bEditable=bEditable;
    }


    /**
     * For example, a factor of 1.5 scales the view by 1.5 and gives a stroke of 3. A factor of 6
     * would give 12, which setStrokeWidth clamps to 10.
     */
    public void setScalingFactor(float factor){
        m_scalingFactor=factor;
        this.setScaleX(m_scalingFactor);
        this.setScaleY(m_scalingFactor);
        float widthStroke=m_defaultWidthStroke*m_scalingFactor;
        setStrokeWidth(widthStroke);
    }

    public int getActualWidth(){
        LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)this.getLayoutParams();
        // Layout width times the scale, for example 400 * 1.5 = 600.
        int width=(int)(lp.width*m_scalingFactor);
        return width;
    }

    public int getActualHeight(){
        LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)this.getLayoutParams();
        int height=(int)(lp.height*m_scalingFactor);
        return height;
    }


    public int getLineSetSize(){
        return lines.size();
    }

    public Data_drawable_lineset exportLineset2DrawableLineset(){
        LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)this.getLayoutParams();
        Data_drawable_lineset data=new Data_drawable_lineset();
        // Passes the live list along with the unscaled layout size.
        data.load(lines, lp.width, lp.height);
        return data;
    }


    public void load(String fullPath){
        Data_drawable_lineset data=Data_drawable_lineset.readFromFile(fullPath);
        // If the read yields null, this overload logs a warning and leaves the current drawing
        // unchanged.
        load(data);
    }


    public void setDraw2Center(){
        float xmin=0,
                xmax=0,
                ymin=0,
                ymax=0;
        // Builds the bounding box of all end points, with the first segment seeding it. An empty
        // list leaves every bound at 0, and the loops below then do nothing.
        for (int i=0; i<lines.size(); i++){
            Data_line line=lines.get(i);
            if (i==0){
                xmin=line.startX;
                if (line.stopX<xmin){
                    xmin=line.stopX;
                }
                xmax=line.startX;
                if (line.stopX>xmax){
                    xmax=line.stopX;
                }

                ymin=line.startY;
                if (line.stopY<ymin){
                    ymin=line.stopY;
                }
                ymax=line.startY;
                if (line.stopY>ymax){
                    ymax=line.stopY;
                }


            }
            else{
                if (line.startX<xmin){
                    xmin=line.startX;
                }
                if (line.stopX<xmin){
                    xmin=line.stopX;
                }
                if (line.startX>xmax){
                    xmax=line.startX;
                }
                if (line.stopX>xmax){
                    xmax=line.stopX;
                }

                if (line.startY<ymin){
                    ymin=line.startY;
                }
                if (line.stopY<ymin){
                    ymin=line.stopY;
                }
                if (line.startY>ymax){
                    ymax=line.startY;
                }
                if (line.stopY>ymax){
                    ymax=line.stopY;
                }
            }

        }
        float x_bdCenter=(xmax+xmin)/2;
        float y_bdCenter=(ymax+ymin)/2;

        // Moves the box centre to the origin.
        for (int i=0; i<lines.size(); i++){
            Data_line line=lines.get(i);
            line.startX-=x_bdCenter;
            line.stopX-=x_bdCenter;

            line.startY-=y_bdCenter;
            line.stopY-=y_bdCenter;
        }


        LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)this.getLayoutParams();

        float off_w=lp.width/2f;
        float off_h=lp.height/2f;

        // Width and height are negative for MATCH_PARENT or WRAP_CONTENT, so the offset is clamped
        // to 0 and the drawing stays centred on the origin.
        if (off_w<0f) off_w=0;
        if (off_h<0f) off_h=0;


        // Example: a box from 10 to 30 has centre 20, and a width of 200 gives an offset of 100,
        // so x = 10 becomes -10 and then 90.
        for (int i=0; i<lines.size(); i++){
            Data_line line=lines.get(i);
            line.startX+=off_w;
            line.stopX+=off_w;

            line.startY+=off_h;
            line.stopY+=off_h;
        }

        invalidate();
    }


    public void load(Data_drawable_lineset data){
        if (data==null){
            Logger.w(m_className, "load, data(Data_drawable_lineset) is NULL");
            return;
        }

        LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)this.getLayoutParams();
        // The scale factor comes from the data for the current layout size. The stroke width
        // scales with it and is clamped to between 1 and 10.
        float factor=data.getScaleFactor(lp.width, lp.height);

        lines=data.getClonedScaledLineSet(lp.width, lp.height, factor);
        float strokeWidth=m_defaultWidthStroke*factor;
        this.setStrokeWidth(strokeWidth);
        invalidate();
    }

    public void setStrokeWidth(float strokeWidth){
        // Keeps the width between 1 and 10.
        if (strokeWidth<1){
            strokeWidth=1;
        }
        else if (strokeWidth>10){
            strokeWidth=10;
        }
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Data_line l : lines) {
            canvas.drawLine(l.startX, l.startY, l.stopX, l.stopY, paint);

        }



    }

    private void triggerStartNewLine(float x, float y,float xRaw, float yRaw){
        // Stops the list from growing past the limit mid-stroke, because each accepted move
        // appends one segment.
        if (lines.size()>=m_MAXLINES){
            if (m_bShownMaxLinesReachedToast==false){
                Toast.makeText(this.m_context ,"Maximum drawing strokes reached", Toast.LENGTH_SHORT).show();
                m_bShownMaxLinesReachedToast=true;
            }

            Logger.i(m_className, "triggerStartNewLine, MAX LINES reached, MAX="+m_MAXLINES);
            return;
        }
        Rect rect = new Rect();
        this.getHitRect(rect);
        this.getGlobalVisibleRect(rect);
        // Raw screen coordinates are tested against the view's on-screen rectangle. Moves outside
        // it are ignored, so the current segment stays open.
        if (rect.contains((int)xRaw, (int)yRaw)){
            Data_line current=lines.get(lines.size() - 1);
            float dist=distance(current.startX, current.startY, x, y);
            // Moves shorter than the tolerance are skipped, for example from (0,0) to (6,8) is
            // exactly 10, so that move starts a new segment.
            if (dist>=this.m_TOLERANTDIST) {
                current.stopX=x;
                current.stopY=y;
                lines.add(new Data_line(x, y));
            }
        }
        else{
            Logger.i(m_className, "triggerStartNewLine, touch outside view");
        }
    }

    /**
     * Straight-line (Euclidean) distance between the two points.
     */
    private float distance(float x1, float y1, float x2, float y2){
        float diff_x=(x1-x2);
        float diff_y=(y1-y2);

        diff_x*=diff_x;
        diff_y*=diff_y;

        float dist=(float)Math.sqrt(diff_x+diff_y);
        return dist;
    }

    public void clear(){
        lines.clear();
        m_bShownMaxLinesReachedToast=false;
        this.invalidate();
    }

    private static boolean bcapture=false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event unconsumed while editing is off.
        if (m_bEditable==false){
            return false;
        }

        if (lines.size()>=m_MAXLINES){
            if (m_bShownMaxLinesReachedToast==false){
                Toast.makeText(this.m_context ,"Maximum drawing strokes reached", Toast.LENGTH_SHORT).show();
                m_bShownMaxLinesReachedToast=true;
            }

            Logger.i(m_className, "onTouchEvent, MAX LINES reached, MAX="+m_MAXLINES);
            return false;
        }


        float x = event.getX();
        float y = event.getY();
        float xRaw = event.getRawX();
        float yRaw = event.getRawY();


        // Returning true on press is what makes the view receive the move and release events that
        // follow.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lines.add(new Data_line(x, y));
            return true;
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE && lines.size() > 0) {
            triggerStartNewLine(x, y, xRaw, yRaw);
            invalidate();
            return true;
        }
        else if (event.getAction() == MotionEvent.ACTION_UP && lines.size() > 0) {
            // The release point closes the last segment even when it is within the tolerance.
            Data_line current=lines.get(lines.size()-1);
            current.stopX=x;
            current.stopY=y;
            invalidate();
            return true;
        }

        return false;
    }




}
