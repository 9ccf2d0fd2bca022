/*
 * Connects to the reader over a Robolectric Bluetooth socket, starts the communicator on it, and
 * runs S3INS_SHOW_STAT through SP530Manager. The reply reaches a queue through the callback, and
 * the test prints it as hex. The test checks nothing; it only shows the calls an app makes and
 * their order.
 */
package com.ralrero.lib.sp530app;

import android.content.Context;

import com.ralrero.lib.ByteHexHelper;
import com.ralrero.lib.Callback;
import com.ralrero.lib.bluetooth.BluetoothSocketClass;
import com.ralrero.lib.sp530.constant.ApplicationProtocolConstant;
import com.ralrero.lib.sp530.constant.SP530Constant;
import com.ralrero.lib.sp530.data.Data_AP_ONE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The README example: an app connects to the reader (here its stand-in, on Robolectric's
 * Bluetooth socket) and runs one S3INS command, printing the reply.
 * Run it with: mvn -B test -Dtest=ReadmeExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {

    @Test
    public void showStatus() throws Exception {
        ReaderLink link = new ReaderLink();
        try {
            Context context = link.m_context;
            // The socket comes from ReaderLink, which also owns the reader on the other end.
            BluetoothSocketClass socket = link.connect();

            SP530Communicator communicator = SP530Communicator.getInstance(context);
            // The last two arguments are the success and failure callbacks, both omitted here.
            communicator.start(context, socket, false, null, null, null);

            final LinkedBlockingQueue<Object> replies = new LinkedBlockingQueue<>();
            SP530Manager.getInstance(context).start(context, communicator,
                    ApplicationProtocolConstant.S3INS_SHOW_STAT, SP530Constant.DATABYTES_SHOWSTATUS,
                    new Callback<Object>() {
                        @Override
                        public Object call() {
                            // getParameter carries the command's result: a Data_AP_ONE on success,
                            // otherwise another value.
                            replies.add(getParameter());
                            return null;
                        }
                    });
            // Waits up to 40 s. poll returns null if no reply came, and that null is printed as
            // is.
            Object reply = replies.poll(40, TimeUnit.SECONDS);
            // Only a Data_AP_ONE is shown as hex of its data bytes. Any other value is printed
            // with its string form.
            System.out.println("SP530 reply: " + (reply instanceof Data_AP_ONE
                    ? ByteHexHelper.getInstance().bytesArrayToHexString(((Data_AP_ONE) reply).m_dataArray) : reply));
        } finally {
            // Closes the link even when a step above throws.
            link.close();
        }
    }
}
