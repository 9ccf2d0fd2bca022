/*
 * Opens the message screen with an optional title and a message, then checks what it shows and how
 * it closes. The start helper leaves the title extra out entirely when given null, and the screen
 * answers by hiding the whole title container.
 */
package com.ralrero.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShowStringActivityTest {

    private ShowStringActivity start(String title, String msg) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowStringActivity.class);
        if (title != null) {
            intent.putExtra(ShowStringActivity.KEY_INPUTTITLE, title);
        }
        intent.putExtra(ShowStringActivity.KEY_INPUTSTRING, msg);
        return Robolectric.buildActivity(ShowStringActivity.class, intent).setup().get();
    }

    @Test
    public void showsTitleAndMessageOrHidesTheMissingTitle() {
        ShowStringActivity activity = start("Receipt", "Approved");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title_container).getVisibility());
        assertEquals("Receipt", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Approved", ((TextView) activity.findViewById(R.id.tv_msg)).getText().toString());

        activity = start(null, "Only a message");
        // GONE rather than INVISIBLE, so the hidden title takes no space.
        assertEquals(View.GONE, activity.findViewById(R.id.title_container).getVisibility());
        assertEquals("Only a message", ((TextView) activity.findViewById(R.id.tv_msg)).getText().toString());
    }

    @Test
    public void tapOutsideOrBackCloses() {
        ShowStringActivity activity = start(null, "x");
        // Passing null as the view is accepted. A tap on the translucent area and Back both finish
        // the activity.
        activity.onClick_translucent(null);
        assertTrue(activity.isFinishing());

        activity = start(null, "y");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
