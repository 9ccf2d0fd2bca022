/*
 * Drives MFGTestLoopbackClientActivity under Robolectric with in-memory streams passed through the
 * static setIO before the activity is built, so each test must set or clear them first. One test
 * sends four bytes and waits for all of them to come back. It then checks the status text across
 * stop, start and a second start. The other test checks the toasts shown when there are no
 * streams, or only an input stream.
 */
package com.ralrero.lib.mfgtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.ralrero.lib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MFGTestLoopbackClientActivityTest {

    private ActivityController<MFGTestLoopbackClientActivity> m_controller;

    @After
    public void tearDown() {
        if (m_controller != null) m_controller.destroy();
        // The streams are static, so without this reset a later test would build its activity with
        // this test's streams.
        MFGTestLoopbackClientActivity.setIO(null, null);
    }

    private String text(int id) {
        return ((TextView) m_controller.get().findViewById(id)).getText().toString();
    }

    @Test
    public void echoesEveryByteBackAndStopsAndRestarts() throws Exception {
        byte[] sent = {0x01, 0x02, (byte) 0xFF, 0x30};
        ByteArrayOutputStream peer = new ByteArrayOutputStream();
        MFGTestLoopbackClientActivity.setIO(new ByteArrayInputStream(sent), peer);
        m_controller = Robolectric.buildActivity(MFGTestLoopbackClientActivity.class).setup();

        // The echo runs off the main thread, so this polls up to 300 times, 10 ms apart (about 3
        // s), until the output holds as many bytes as were sent.
        for (int i = 0; i < 300 && peer.size() < sent.length; i++) Thread.sleep(10);
        // Runs the UI updates posted to the main looper, so the status and loop-count texts are
        // current before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(sent, peer.toByteArray());
        assertEquals("Start", text(R.id.process_status_text));
        assertNotEquals("", text(R.id.loop_count_text));

        m_controller.get().onClick_stop(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Stop", text(R.id.process_status_text));
        m_controller.get().onClick_start(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Start", text(R.id.process_status_text));
        m_controller.get().onClick_start(null);
        assertEquals("Already started!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutStreamsAsksForAConnection() {
        m_controller = Robolectric.buildActivity(MFGTestLoopbackClientActivity.class).setup();
        assertEquals("Please make connection first, code: 1000", ShadowToast.getTextOfLatestToast());
        // Only the input is set, so start must still refuse, now with code 1001.
        MFGTestLoopbackClientActivity.setIO(new ByteArrayInputStream(new byte[0]), null);
        m_controller.get().onClick_start(null);
        assertEquals("Please make connection first, code 1001", ShadowToast.getTextOfLatestToast());
    }
}
