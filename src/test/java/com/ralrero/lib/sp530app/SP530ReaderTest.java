package com.ralrero.lib.sp530app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrero.lib.sp530.constant.ApplicationProtocolConstant;
import com.ralrero.lib.sp530.data.Data_AP_ONE;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SP530Communicator and SP530Manager as an app calls them, against the reader stand-in on
 * Robolectric's Bluetooth socket.
 */
@RunWith(RobolectricTestRunner.class)
public class SP530ReaderTest {

    private final ReaderLink m_link = new ReaderLink();

    @After
    public void tearDown() {
        m_link.close();
    }

    @Test
    public void connectAndRunACommand() throws Exception {
        assertTrue(m_link.start(false, null));
        Object reply = m_link.run(ApplicationProtocolConstant.S3INS_ECHO, new byte[] {1, 2, 3});
        assertTrue(String.valueOf(reply), reply instanceof Data_AP_ONE);
        assertArrayEquals(new byte[] {0, 1, 2, 3}, ((Data_AP_ONE) reply).m_dataArray);
    }
}
