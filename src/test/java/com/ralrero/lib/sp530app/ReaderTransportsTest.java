/*
 * Runs one echo command through IOWrapper_SP530_AppMcpCHelper over two transport wrappers, and
 * checks that restarting a comm helper while its worker is blocked neither leaks the old stream's
 * bytes nor leaves the old worker running. Both transport tests share runEcho, which starts the
 * helper on a wrapper, hands it to the context's SP530Communicator, waits for the reader's local
 * channel and then checks the reply. The restart tests order their steps with short sleeps: start,
 * let the worker block, restart, then release or time the old worker. tearDown releases the helper
 * singletons after every test, so each test builds its own.
 */
package com.ralrero.lib.sp530app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.google.common.util.concurrent.Uninterruptibles;
import com.ralrero.lib.Callback;
import com.ralrero.lib.iowrapper.IOWrapper_base;
import com.ralrero.lib.iowrapper.IOWrapper_bt;
import com.ralrero.lib.sp530.comm_protocol_c.CommCHelper;
import com.ralrero.lib.sp530.comm_protocol_c.CommRawCHelper;
import com.ralrero.lib.sp530.comm_protocol_c.IOWrapper_BtauxCHelper;
import com.ralrero.lib.sp530.comm_protocol_c.IOWrapper_CommCHelper;
import com.ralrero.lib.sp530.comm_protocol_c.IOWrapper_McpCHelper;
import com.ralrero.lib.sp530.comm_protocol_c.IOWrapper_SP530_AppMcpCHelper;
import com.ralrero.lib.sp530.comm_protocol_c.T_BUFClass;
import com.ralrero.lib.sp530.constant.ApplicationProtocolConstant;
import com.ralrero.lib.sp530.data.Data_AP_ONE;
import com.ralrero.lib.usb.IOWrapper_usb;
import com.ralrero.lib.usb.UsbService;
import com.ralrero.stubs.SP530ReaderStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app layer over a transport wrapper: IOWrapper_SP530_AppMcpCHelper on IOWrapper_bt and on
 * IOWrapper_usb (UsbService on Robolectric's USB shadows), each running a command on the reader
 * stand-in. A link restarted while its worker is stuck in a call that no interrupt ends, as a
 * socket read is, leaves the old worker nothing to do on the new link's state.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTransportsTest {

    /**
     * Per-test connection that supplies the Android context and the reader object. tearDown closes
     * it.
     */
    private final ReaderLink m_link = new ReaderLink();
    /**
     * Set only by the USB test. In every other test it stays null, and tearDown skips it.
     */
    private UsbService m_usbService;

    @After
    public void tearDown() {
        // The helper singletons are released first, then the USB service and the link beneath them
        // are closed.
        IOWrapper_SP530_AppMcpCHelper.freeInstance();
        IOWrapper_McpCHelper.freeInstance();
        IOWrapper_BtauxCHelper.freeInstance();
        if (m_usbService != null) m_usbService.close();
        m_link.close();
    }

    /**
     * Starts the app helper on the given wrapper and installs it as the communicator's helper. It
     * then waits for the reader's local channel before sending the echo. It works for any
     * IOWrapper_base, which is what lets the Bluetooth and USB tests share it.
     */
    private void runEcho(IOWrapper_base wrapper, SP530ReaderStandIn reader) throws Exception {
        IOWrapper_SP530_AppMcpCHelper helper = IOWrapper_SP530_AppMcpCHelper.getInstance(true);
        // Plain local channel: TLS is off, so no key material is passed.
        helper.setLocalChannelSSL(false, null, null, null);
        helper.app_start(m_link.m_context, wrapper);
        // Commands sent through the context's communicator now go through this helper and its
        // wrapper.
        SP530Communicator.getInstance(m_link.m_context).m_instAppMcpCHelper = helper;
        // Bounds the wait at 15000 ms, so a reader that never opens the channel fails the test
        // instead of hanging it.
        assertTrue(reader.awaitLocalChannel(15000));
        Object reply = m_link.run(ApplicationProtocolConstant.S3INS_ECHO, new byte[] {4, 2});
        // The reply is the assertion message, so a failure shows whatever non-Data_AP_ONE value
        // came back.
        assertTrue(String.valueOf(reply), reply instanceof Data_AP_ONE);
        // The echo of {4, 2} comes back as {0, 4, 2}: a status byte of 0, then the payload
        // unchanged.
        assertArrayEquals(new byte[] {0, 4, 2}, ((Data_AP_ONE) reply).m_dataArray);
    }

    @Test
    public void commandOverTheBluetoothWrapper() throws Exception {
        // The wrapper sits directly on the socket from m_link.connect(), and the reader is the one
        // ReaderLink already made.
        runEcho(new IOWrapper_bt(m_link.connect()), m_link.m_reader);
    }

    @Test
    public void commandOverUsbSerial() throws Exception {
        Context context = m_link.m_context;
        // Robolectric's UsbRequest returns only a full request: a one-byte IN packet size keeps
        // the reads flowing
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0);
        // Bulk OUT endpoint, address 0x02, with 64-byte packets for what the app sends.
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        // Communication-class interface with no endpoints of its own. The data interface below
        // carries both bulk endpoints.
        UsbInterface comm = new UsbInterface(0, 0, "comm", UsbConstants.USB_CLASS_COMM, 2, 1);
        comm.setEndpoints(new Parcelable[0]);
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {in, out});
        // One configuration holding both interfaces. The device is built on it and registered with
        // the shadow UsbManager.
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 100);
        config.setInterfaces(new Parcelable[] {comm, data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 2, 0, 0, "maker", "SP530",
                "1.0", new UsbConfiguration[] {config}, "SN1", false, false, false, false, false)
                .build(new android.hardware.usb.IUsbSerialReader.Default());
        // The second argument grants permission for the device, so UsbService.open can succeed
        // without a permission prompt.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);

        m_usbService = new UsbService(context, device);
        // The rest of the test needs an open connection, because the shadow cable is read from the
        // service's m_connection field.
        assertTrue(m_usbService.open());
        IOWrapper_usb wrapper = new IOWrapper_usb(m_usbService);
        // Serial settings: 115200 baud, 8 data bits, 1 stop bit, no parity, no flow control.
        wrapper.setBaudRate(115200);
        wrapper.setDataBits(8);
        wrapper.setStopBits(UsbService.STOPBITS_1);
        wrapper.setParity(UsbService.PARITY_NONE);
        wrapper.setFlowControl(UsbService.FLOW_CONTROL_OFF);

        // The shadows' pipes wake their reader only on a flush, or after a second: the reader's
        // side of the cable polls what the app sent, and flushes what it sends.
        final ShadowUsbDeviceConnection cable = Shadow.extract(
                (UsbDeviceConnection) ReflectionHelpers.getField(m_usbService, "m_connection"));
        // Bytes the app writes to the device appear on this stream, and the reader reads them from
        // here.
        final InputStream fromApp = cable.getOutgoingDataStream();
        // Polls every 2 ms until a byte is available, then reads it. An interrupt becomes
        // InterruptedIOException, so stopping the reader thread ends a pending read.
        SP530ReaderStandIn reader = new SP530ReaderStandIn(new InputStream() {
            @Override
            public int read() throws IOException {
                try {
                    while (fromApp.available() == 0) Thread.sleep(2);
                } catch (InterruptedException ex) {
                    throw new InterruptedIOException();
                }
                return fromApp.read();
            }
        }, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // A single byte goes through the array write, so every write reaches the cable the
                // same way.
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                try {
                    // Copies only the [off, off + len) slice and pushes it into the app's incoming
                    // pipe.
                    cable.writeIncomingData(Arrays.copyOfRange(b, off, off + len));
                } catch (IllegalStateException notReadingYet) {
                    throw new IOException(notReadingYet);
                }
            }

            @Override
            public void flush() throws IOException {
                // Finds the UsbRequest currently pending on the connection's data listener and
                // flushes its piped stream, so the app's read wakes at once.
                Object request = ReflectionHelpers.callInstanceMethod(
                        ReflectionHelpers.getField(cable, "dataListener"), "getUsbRequest");
                ((OutputStream) ReflectionHelpers.getField(Shadow.extract(request), "incomingDataPipedOutputStream")).flush();
            }
        });
        // The reader is stored on m_link before it starts, so the link uses this USB-side reader.
        m_link.m_reader = reader;
        // It must be running before runEcho, which waits for the reader's local channel.
        reader.start();
        runEcho(wrapper, reader);
    }

    @Test
    public void aRawLinkRestartedDuringABlockedReadQueuesOnlyWhatTheNewStreamSends() throws Exception {
        // Holds the first stream's read until counted down.
        final CountDownLatch release = new CountDownLatch(1);
        InputStream stalled = new InputStream() {
            @Override
            public int read() {
                // An interrupt cannot end this wait, just as it cannot end a socket read, so the
                // old worker stays stuck across the restart.
                Uninterruptibles.awaitUninterruptibly(release);
                // After release the old stream yields 'X'. That byte belongs to the abandoned link
                // and must never be queued.
                return 'X';
            }
        };
        PipedInputStream newIn = new PipedInputStream();
        PipedOutputStream newPeer = new PipedOutputStream(newIn);
        CommRawCHelper raw = new CommRawCHelper();
        raw.comm_start(stalled, new ByteArrayOutputStream());
        // Gives the first worker time to enter the blocked read before the restart.
        Thread.sleep(300);
        // Restarts on a fresh pipe while the old worker is still blocked.
        raw.comm_start(newIn, new ByteArrayOutputStream());
        Thread.sleep(300);
        // Frees the old worker. The 300 ms sleep that follows lets it return its 'X'.
        release.countDown();
        Thread.sleep(300);
        // Nothing is queued yet: the 'X' from the old stream was dropped.
        assertNull(raw.comm_read());
        newPeer.write('Y');
        T_BUFClass msg = null;
        // Polls up to 300 times at 10 ms, about 3 s, for the byte written to the new pipe.
        for (int i = 0; i < 300 && msg == null; i++, Thread.sleep(10)) msg = raw.comm_read();
        assertArrayEquals(new byte[] {'Y'}, msg.buf_top_getClonedData());
        raw.comm_stop();
    }

    @Test
    public void aSohLinkRestartWaitsUntilTheOldWorkerHasLeft() throws Exception {
        IOWrapper_CommCHelper wrapped = new IOWrapper_CommCHelper();
        // A wrapper whose availability check sleeps 300 ms uninterruptibly, so the worker can be
        // stopped only between calls.
        IOWrapper_base stalled = new IOWrapper_base() {
            @Override
            public int clearReadStream() {
                return 0;
            }

            @Override
            public int getReadStreamAvailableValue() {
                Uninterruptibles.sleepUninterruptibly(300, TimeUnit.MILLISECONDS);
                return 0;
            }

            @Override
            public byte[] readData(int maxLength) {
                return null;
            }

            @Override
            public byte[] readDataWithWaitTime(long waitTimeInMs, Callback<Object> cb_progressText) {
                return null;
            }

            @Override
            public boolean writeData(byte[] buf) {
                return true;
            }
        };
        wrapped.comm_start(stalled);
        // 100 ms puts the worker inside its 300 ms sleep when the restart comes.
        Thread.sleep(100);
        Thread old = ReflectionHelpers.getField(wrapped, "m_workerThread");
        wrapped.comm_start(stalled);
        // Once the second comm_start returns, the first worker has already ended, so the restart
        // waited for it.
        assertFalse(old.isAlive());
        wrapped.comm_stop();

        CommCHelper streams = new CommCHelper();
        // The same check for the stream-based helper: available() blocks for 300 ms and cannot be
        // interrupted.
        InputStream slow = new InputStream() {
            @Override
            public int read() {
                return -1;
            }

            @Override
            public int available() {
                Uninterruptibles.sleepUninterruptibly(300, TimeUnit.MILLISECONDS);
                return 0;
            }
        };
        streams.comm_start(slow, new ByteArrayOutputStream());
        Thread.sleep(100);
        old = ReflectionHelpers.getField(streams, "m_workerThread");
        streams.comm_start(slow, new ByteArrayOutputStream());
        assertFalse(old.isAlive());
        streams.comm_stop();
    }
}
