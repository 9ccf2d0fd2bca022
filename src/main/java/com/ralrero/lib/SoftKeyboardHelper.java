/*
 * Detects when the soft keyboard opens and closes. It watches global layout changes of a view and
 * compares the root view's height with the visible window frame. Each layout pass updates the
 * shared open flag and stored height, and getSoftKeyboardHeight reads that height back. Hiding the
 * keyboard is a separate call through the input method service.
 */
package com.ralrero.lib;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import com.ralrero.lib.interfce.SoftKeyboardOpenHiddenCallbacks;

public class SoftKeyboardHelper {
    /**
     * Set when a layout pass saw a gap above the threshold. The hidden callback fires only while
     * this is true, so repeated small-gap passes report nothing.
     */
    private boolean m_wasKeyboardOpen;
    /**
     * Last measured gap in pixels while the keyboard is open; -1 when it is closed or was never
     * seen.
     */
    private int m_keyboardHeight;


    public SoftKeyboardHelper () {
        m_wasKeyboardOpen = false;
        m_keyboardHeight = -1;
    }

    /**
     * Adds a new layout listener on each call and never removes it, so every call keeps its own
     * callback alive for the life of the view tree.
     */
    public void triggerSoftKeyboardOpenHidden (Context context, View mainView, final SoftKeyboardOpenHiddenCallbacks cb) {
        try {
            mainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    mainView.getWindowVisibleDisplayFrame(r);

                    // Example: a root height of 1920 and a visible frame from 0 to 1100 give a gap
                    // of 820, which counts as open and is stored as the height.
                    int heightDiff = mainView.getRootView().getHeight()-(r.bottom-r.top);
                    if (heightDiff > 100) {
                        // if more than 100 pixels, its probably a keyboard...
                        m_keyboardHeight = heightDiff;
                        m_wasKeyboardOpen = true;
                        if (null!=cb) {
                            // Fires on every layout pass with a large gap, not only on the change
                            // from hidden to open, so listeners may see repeated open calls.
                            cb.onKeyboardOpen(m_keyboardHeight);
                        }
                    }
                    else {
                        if (m_wasKeyboardOpen) {
                            m_keyboardHeight = -1;
                            m_wasKeyboardOpen = false;
                            if (null!=cb) {
                                // The height passed here is always -1, since it was reset just
                                // above.
                                cb.onKeyboardHidden(m_keyboardHeight);
                            }
                        }
                    }
                }
            });
        }
        catch (Throwable th) {

        }
    }

    public int getSoftKeyboardHeight() {
        return m_keyboardHeight;
    }

    /**
     * Does nothing for a null view or when the input method service is not available.
     */
    public void hideSoftKeyboard (Context context, View mainView) {       // get the soft keyboard to hide
        if (mainView != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (null != imm) {
                imm.hideSoftInputFromWindow(mainView.getWindowToken(), 0);
            }
        }
    }
}
