/*
 * Robolectric tests of CustomBaseActivity's progress dialog, shown and dismissed by hand or after
 * a time slot, and of LanguageHelper storing a language code in preferences and applying it to the
 * activity's configuration.
 */
package com.ralrero.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CustomBaseActivityTest {

    @Test
    public void progressDialogShowsThePleaseWaitMessageAndDismisses() {
        CustomBaseActivity activity = Robolectric.buildActivity(CustomBaseActivity.class).setup().get();
        activity.showProgressDialog();
        assertTrue(activity.isShowProgressDialog());
        // The message is read from the latest dialog the shadow recorded, which must be a
        // ProgressDialog.
        assertEquals("Please wait…", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        activity.dismissProgressDialog();
        assertFalse(activity.isShowProgressDialog());

        activity.showProgressDialogAndDismissInTimeSlot(500);
        assertTrue(activity.isShowProgressDialog());
        // Advancing the main looper 600 ms, past the 500 ms slot, runs the delayed dismissal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(activity.isShowProgressDialog());
    }

    @Test
    public void languageCodeIsStoredAndApplied() {
        CustomBaseActivity activity = Robolectric.buildActivity(CustomBaseActivity.class).setup().get();
        // The code is stored in the resource qualifier form, with -r before the region, and
        // setFromPreference must turn it into language zh and country TW.
        assertTrue(LanguageHelper.set2Preference(activity, "lang", "zh-rTW"));
        assertEquals("zh-rTW", LanguageHelper.getLocaleStringFromPreference(activity, "lang"));
        LanguageHelper.setFromPreference(activity, "lang");
        Configuration conf = activity.getBaseContext().getResources().getConfiguration();
        assertEquals(new Locale("zh", "TW"), conf.locale);
    }
}
