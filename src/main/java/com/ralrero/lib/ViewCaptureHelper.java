/*
 * Renders a view off-screen into a bitmap. The view is measured with the given size and modes,
 * laid out at the origin, then taken from its drawing cache or, if that is empty, drawn onto a new
 * ARGB_8888 bitmap. captureImageKernel compresses a copy to PNG or JPEG and writes it to savePath,
 * while getBmpImageKernel returns the copy. The public overloads only pick the measure modes and
 * the transparency flag.
 */
package com.ralrero.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ViewCaptureHelper {
    private static final String m_className = "ViewCaptureHelper";
    private static ViewCaptureHelper m_inst = null;
    public static ViewCaptureHelper getInstance(boolean bForceNew) {
        if (bForceNew) {
            m_inst = null;
        }
        return getInstance();
    }
    public static ViewCaptureHelper getInstance() {
        if (m_inst==null) {
            m_inst = new ViewCaptureHelper();
        }
        return m_inst;
    }

    private ViewCaptureHelper() {
        init();
    }
    private void init() {
    }

    public boolean captureImageWithExactlyDimension(Context context, View v, int width, int height, String savePath) {
        boolean bTransparent = false;
        return captureImageWithExactlyDimension(context, v, width, height, savePath, bTransparent);
    }
    /**
     * With both modes EXACTLY the view is measured to exactly width by height pixels, whatever its
     * content wants.
     */
    public boolean captureImageWithExactlyDimension(Context context, View v, int width, int height, String savePath, boolean bTransparent) {
        final int wMode = View.MeasureSpec.EXACTLY;
        final int hMode = View.MeasureSpec.EXACTLY;
        return captureImageKernel(context, v, width, height, savePath, wMode, hMode, bTransparent);
    }
    public boolean captureImageWithWidthHasExactlyDimension(Context context, View v, int width, String savePath) {
        boolean bTransparent = false;
        return captureImageWithWidthHasExactlyDimension(context, v, width, savePath, bTransparent);
    }
    public boolean captureImageWithWidthHasExactlyDimension(Context context, View v, int width, String savePath, boolean bTransparent) {
        // Height mode 0 is MeasureSpec.UNSPECIFIED, so the view picks its own height from its
        // content; the MATCH_PARENT size is only a hint in that mode.
        final int height = LinearLayout.LayoutParams.MATCH_PARENT;
        final int wMode = View.MeasureSpec.EXACTLY;
        final int hMode = 0;
        return captureImageKernel(context, v, width, height, savePath, wMode, hMode, bTransparent);
    }
    private boolean captureImageKernel(Context context, View v, int width, int height, String savePath, int wMode, int hMode, boolean bTransparent) {
        boolean bCapture = false;
        // The cache must be enabled before it is built, or getDrawingCache would have nothing to
        // return.
        v.setDrawingCacheEnabled(true);
        v.measure(View.MeasureSpec.makeMeasureSpec(width, wMode), View.MeasureSpec.makeMeasureSpec(height, hMode));
        final int wMeasure = v.getMeasuredWidth();
        final int hMeasure = v.getMeasuredHeight();
        // Measuring alone leaves the view with zero bounds, so without this layout call nothing
        // would be drawn.
        v.layout(0, 0, wMeasure, hMeasure); // THIS IS NEED

        v.buildDrawingCache(true);
        Bitmap targetBmp = v.getDrawingCache();
        if (targetBmp == null) {
            // If the cache gives nothing, the view is drawn straight onto a new bitmap of the
            // measured size. A view measuring zero in either direction makes createBitmap throw
            // IllegalArgumentException.
            targetBmp = Bitmap.createBitmap(wMeasure, hMeasure, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(targetBmp);
            v.draw(c);
        }
        if (targetBmp == null) {
            return bCapture;
        }
        // The bitmap is copied before the cache is turned off, because turning it off releases the
        // cached bitmap.
        Bitmap b = Bitmap.createBitmap(targetBmp);
        v.setDrawingCacheEnabled(false);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG keeps the alpha channel and ignores the quality value. JPEG has no alpha, so
        // transparent areas come out opaque; 100 asks for its highest quality.
        if (bTransparent) {
            b.setHasAlpha(true);
            b.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        }
        else {
            b.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        }

        File f = new File(savePath);
        try {
            // Creates the file if it is absent, and the stream replaces any existing content. Any
            // I/O error, such as a missing parent folder, is logged and gives false.
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            fo.write(bytes.toByteArray());
            fo.close();
            bCapture = true;
        }
        catch (Exception ex) {
            Logger.e(m_className, "captureImageKernel, ex: "+ex.toString());
        }
        return bCapture;
    }


    public Bitmap getBmpImageWithExactlyDimension(Context context, View v, int width, int height) {
        boolean bTransparent = false;
        return getBmpImageWithExactlyDimension(context, v, width, height, bTransparent);
    }
    public Bitmap getBmpImageWithExactlyDimension(Context context, View v, int width, int height, boolean bTransparent) {
        final int wMode = View.MeasureSpec.EXACTLY;
        final int hMode = View.MeasureSpec.EXACTLY;
        return getBmpImageKernel(context, v, width, height, wMode, hMode, bTransparent);
    }

    /**
     * Measures, lays out and draws v the same way as captureImageKernel, but returns the copied
     * bitmap instead of writing a file. The view keeps the size and position set here, and callers
     * may pass any measure modes directly.
     */
    public Bitmap getBmpImageKernel(Context context, View v, int width, int height, int wMode, int hMode, boolean bTransparent) {
        Bitmap resultBmp = null;
        v.setDrawingCacheEnabled(true);
        v.measure(View.MeasureSpec.makeMeasureSpec(width, wMode), View.MeasureSpec.makeMeasureSpec(height, hMode));
        final int wMeasure = v.getMeasuredWidth();
        final int hMeasure = v.getMeasuredHeight();
        v.layout(0, 0, wMeasure, hMeasure); // THIS IS NEED

        v.buildDrawingCache(true);
        Bitmap targetBmp = v.getDrawingCache();
        if (targetBmp == null) {
            targetBmp = Bitmap.createBitmap(wMeasure, hMeasure, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(targetBmp);
            v.draw(c);
        }
        if (targetBmp==null) {
            return resultBmp;
        }
        resultBmp = Bitmap.createBitmap(targetBmp);
        v.setDrawingCacheEnabled(false);
        return resultBmp;
    }
}
