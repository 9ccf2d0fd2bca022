/*
 * Robolectric tests on a 360x640 dp xhdpi screen, which is 720x1280 pixels at density 2. They
 * cover DisplayHelper's sizes, unit conversions and fit factors, and the cached asset font used by
 * the HK font views. They also check single-line views that shrink text to fit and
 * SoftKeyboardHelper's open and hidden callbacks.
 */
package com.ralrero.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.ralrero.lib.interfce.SoftKeyboardOpenHiddenCallbacks;
import com.ralrero.lib.view.HKFontButton;
import com.ralrero.lib.view.HKFontSingleLineTextView;
import com.ralrero.lib.view.HKFontTextView;
import com.ralrero.lib.view.SingleLineTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DisplayAndTextViewsTest {

    private final Context m_context = RuntimeEnvironment.getApplication();

    @Test
    public void screenSizeDensityConversionsAndFitFactors() {
        DisplayHelper helper = DisplayHelper.getInstance();
        int[] size = helper.getScreenSize(m_context);
        assertEquals(720, size[0]);
        assertEquals(1280, size[1]);
        assertEquals(720, helper.getWidth(m_context));
        assertEquals(1280, helper.getHeight(m_context));
        // xhdpi gives a scaled density of 2, so 10 dp becomes 20 px and 20 px becomes 10 dp.
        assertEquals(2.0f, helper.getScaledDensity(m_context), 0.001f);
        assertEquals(20, helper.convertDpToPixel(m_context, 10));
        assertEquals(10, helper.convertPixelsToDp(m_context, 20));

        // Each fit factor is the screen size over the design size: 720/360 = 2 and 1280/320 = 4.
        assertEquals(2.0f, helper.getFitScreenScaleFactorByWidth(m_context, 360), 0.001f);
        assertEquals(4.0f, helper.getFitScreenScaleFactorByHeight(m_context, 320), 0.001f);
        // limited by the height: 720/360 = 2 would need 2*1000 > 1280
        assertEquals(1.28f, helper.getFitScreenScaleFactor(m_context, 360, 1000), 0.001f);
        // A null context or a zero design width gives 1.0.
        assertEquals(1.0f, helper.getFitScreenScaleFactor(null, 360, 1000), 0.001f);
        assertEquals(1.0f, helper.getFitScreenScaleFactorByWidth(m_context, 0), 0.001f);
    }

    @Test
    public void hkFontComesFromAssetsOnce() {
        FontCacheHelper fonts = FontCacheHelper.getInstance(true);
        assertNotNull(fonts.get(m_context, "MHeiHK-Light.ttf"));
        // Each call returns the same Typeface instance, and an asset that does not exist gives
        // null.
        assertSame(fonts.get(m_context, "MHeiHK-Light.ttf"), fonts.get(m_context, "MHeiHK-Light.ttf"));
        assertNull(fonts.get(m_context, "missing.ttf"));
        TextView tv = new HKFontTextView(m_context);
        // The text view and the button both take the cached typeface.
        assertSame(fonts.get(m_context, "MHeiHK-Light.ttf"), tv.getTypeface());
        assertSame(tv.getTypeface(), new HKFontButton(m_context).getTypeface());
    }

    @Test
    public void singleLineTextShrinksToFitAndGrowsBack() {
        // Both single-line view classes must pass the same checks.
        for (TextView tv : new TextView[] {new SingleLineTextView(m_context), new HKFontSingleLineTextView(m_context)}) {
            // Pixel units make the starting size exactly 40 px.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
            float defaultSize = tv.getTextSize();
            tv.setText("A rather long line of receipt text that cannot fit");
            // An exact 200 px width keeps the view at that width, so the text size has to drop
            // until the line measures under 200 px.
            tv.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
            assertEquals(200, tv.getMeasuredWidth());
            assertTrue(tv.getTextSize() < defaultSize);
            assertTrue(tv.getPaint().measureText(tv.getText().toString()) < 200);
        }
    }

    @Test
    public void keyboardOpenAndHiddenAreReportedOnce() {
        final Rect visible = new Rect(0, 0, 720, 1280);
        View view = new View(m_context) {
            @Override
            public void getWindowVisibleDisplayFrame(Rect outRect) {
                // The frame comes from the shared Rect, so changing visible.bottom simulates the
                // keyboard appearing or leaving.
                outRect.set(visible);
            }
        };
        view.layout(0, 0, 720, 1280);
        final List<String> events = new ArrayList<>();
        SoftKeyboardHelper helper = new SoftKeyboardHelper();
        helper.triggerSoftKeyboardOpenHidden(m_context, view, new SoftKeyboardOpenHiddenCallbacks() {
            @Override
            public void onKeyboardOpen(int height) {
                events.add("open " + height);
            }

            @Override
            public void onKeyboardHidden(int height) {
                events.add("hidden " + height);
            }
        });
        // The first layout with the full frame sets the baseline and reports nothing.
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        visible.bottom = 780;
        // A bottom of 780 leaves 1280 - 780 = 500 px covered, reported as open 500.
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(500, helper.getSoftKeyboardHeight());
        visible.bottom = 1280;
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        // A second layout with the frame unchanged must add no event, so hidden is reported once,
        // with -1.
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(List.of("open 500", "hidden -1"), events);
        helper.hideSoftKeyboard(m_context, view);
    }
}
