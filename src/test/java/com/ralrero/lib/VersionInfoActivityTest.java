/*
 * Starts the version screen, checks the name and code it shows, then checks that OK closes it.
 */
package com.ralrero.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionInfoActivityTest {

    @Test
    public void showsTheAppVersionAndOkCloses() {
        VersionInfoActivity activity = Robolectric.buildActivity(VersionInfoActivity.class).setup().get();
        // The expected texts tie the test to this build's version name and code, so they must
        // change together with them.
        assertEquals("Version: 1.6.2", ((TextView) activity.findViewById(R.id.setting_versionname)).getText().toString());
        assertEquals("Build: 63", ((TextView) activity.findViewById(R.id.setting_versioncode)).getText().toString());

        activity.findViewById(R.id.btn_ok).performClick();
        assertTrue(activity.isFinishing());
    }
}
