/*
 * Runs Lpt_funcCHelper against BP80PrinterStandIn, joined by two crossed pipes in SOH or RAW
 * framing, and checks what each command's callbacks receive and what m_printer recorded. connect
 * rebuilds the singleton, waits for its link worker, then sets the framing and attaches the pipes.
 * record turns each callback into a named event on a shared queue, and await takes events off that
 * queue by name. One test drives CommCHelper alone with hand-built frames. tearDown frees the
 * singleton and interrupts the printer thread.
 */
package com.ralrero.lib.printer.bp80;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.ralrero.lib.Callback;
import com.ralrero.lib.ImageHelper;
import com.ralrero.lib.constant.BluetoothTransmissionEnum.PACKET_ENCAPSULATE_LEVEL;
import com.ralrero.lib.printer.bp80.BP80_PrintTemplateClass.SIGNATURE_LINE_STATUS;
import com.ralrero.lib.sp530.comm_protocol_c.CommCHelper;
import com.ralrero.lib.view.TransactionPrintReceipt;
import com.ralrero.stubs.BP80PrinterStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Receipts and commands through Lpt_funcCHelper to the printer stand-in, in SOH and RAW framing.
 */
@RunWith(RobolectricTestRunner.class)
public class Lpt_funcCHelperTest {

    private Lpt_funcCHelper m_lpt;
    private BP80PrinterStandIn m_printer;
    private final LinkedBlockingQueue<Object[]> m_events = new LinkedBlockingQueue<>();

    /**
     * Each pipe has a 64 KiB buffer (1 << 16), so the app can write a whole receipt before the
     * printer thread reads it; appOut feeds printerIn and printerOut feeds appIn.
     */
    private void connect(PACKET_ENCAPSULATE_LEVEL level) throws IOException, InterruptedException {
        PipedInputStream printerIn = new PipedInputStream(1 << 16);
        PipedOutputStream appOut = new PipedOutputStream(printerIn);
        PipedInputStream appIn = new PipedInputStream(1 << 16);
        PipedOutputStream printerOut = new PipedOutputStream(appIn);
        m_printer = new BP80PrinterStandIn(printerIn, printerOut,
                level == PACKET_ENCAPSULATE_LEVEL.SOH ? BP80PrinterStandIn.Framing.SOH : BP80PrinterStandIn.Framing.RAW);
        m_printer.start();
        // Frees any instance left by an earlier test, so getInstance builds a fresh helper with
        // its own link worker.
        Lpt_funcCHelper.freeInstance();
        m_lpt = Lpt_funcCHelper.getInstance();
        // The link helper's worker first clears its input: let it run before the printer's
        // streams are attached, as they are when an app connects before it prints.
        CommCHelper link = ReflectionHelpers.getField(m_lpt, "m_instCommHelper");
        for (int i = 0; i < 500 && link.m_status == CommCHelper.STATUS_EVENTS.EVENT_UNKOWN; i++) Thread.sleep(2);
        // The framing is set before the streams are attached, so it is in place once they are.
        m_lpt.setPacketEncapsulateLevel(level);
        m_lpt.setIO(appIn, appOut);
    }

    @After
    public void tearDown() {
        Lpt_funcCHelper.freeInstance();
        if (m_printer != null) m_printer.interrupt();
    }

    /**
     * The callback's parameter at call time is stored with the name; calls from helper threads
     * land in the thread-safe queue.
     */
    private Callback<Object> record(final String name) {
        return new Callback<Object>() {
            @Override
            public Object call() {
                m_events.add(new Object[] {name, getParameter()});
                return null;
            }
        };
    }

    private Object await(String name) throws InterruptedException {
        while (true) {
            // Events with other names are dropped, so awaiting a later event throws away earlier
            // ones. Each poll waits at most 25 s, after which the test fails, naming the missing
            // event.
            Object[] event = m_events.poll(25, TimeUnit.SECONDS);
            if (event == null) throw new AssertionError("no " + name);
            if (event[0].equals(name)) return event[1];
        }
    }

    private static byte[] receiptWithSignature() {
        // A 384 by 60 white bitmap with one black row at y 30, from x 20 to 359, gives the receipt
        // a non-empty signature image.
        Bitmap signature = Bitmap.createBitmap(384, 60, Bitmap.Config.ARGB_8888);
        signature.eraseColor(Color.WHITE);
        for (int x = 20; x < 360; x++) signature.setPixel(x, 30, Color.BLACK);
        TransactionPrintReceipt receipt = new TransactionPrintReceipt(RuntimeEnvironment.getApplication());
        receipt.setUIForDemo();
        receipt.set_signatureLineClassData(ImageHelper.getInstance().padToBinaryBitData(signature, true).m_data);
        receipt.set_signatureLinesClassStatus(SIGNATURE_LINE_STATUS.SIGN);
        receipt.set_BarCodeDataLineClassData("0123456789");
        return receipt.getPrintBytes();
    }

    private void printAndCheck(PACKET_ENCAPSULATE_LEVEL level) throws Exception {
        connect(level);
        byte[] receipt = receiptWithSignature();
        // The buffer given to page_pack_start is sized to the receipt, and page_pack_mem must
        // return 0 for the whole receipt.
        assertTrue(m_lpt.page_pack_start(new byte[receipt.length], receipt.length));
        assertEquals(0, m_lpt.page_pack_mem(receipt, receipt.length));
        assertTrue(m_lpt.page_pack_end(record("read"), record("poll"), record("error")));

        assertArrayEquals(new byte[] {0x00, 0x01, 0x01}, (byte[]) await("read"));
        assertArrayEquals(new byte[] {0x10, 0x00, 0x00}, (byte[]) await("poll"));
        // The printed bytes must equal the receipt exactly, so segmenting and framing add nothing
        // to the payload.
        assertArrayEquals(receipt, m_printer.m_printed.toByteArray());
        // This is ceil((length + 4) / (MAX_WRITEPACKETLENGTH - 4)); if MAX_WRITEPACKETLENGTH were
        // 100, a 200-byte receipt would give (200 + 4 + 95) / 96 = 3 segments.
        int segments = (receipt.length + 4 + Lpt_funcCHelper.MAX_WRITEPACKETLENGTH - 5) / (Lpt_funcCHelper.MAX_WRITEPACKETLENGTH - 4);
        assertEquals(segments, m_printer.m_segmentHeaders.size());
        // Only the first header carries the receipt length, high byte first: a 0x1234-byte receipt
        // gives 0x12, 0x34. Every later header ends in 0xFF, 0xFF.
        assertArrayEquals(new byte[] {0x00, 0x01, (byte) (receipt.length >> 8), (byte) receipt.length}, m_printer.m_segmentHeaders.get(0));
        for (byte[] header : m_printer.m_segmentHeaders.subList(1, segments)) {
            assertArrayEquals(new byte[] {0x00, 0x01, (byte) 0xFF, (byte) 0xFF}, header);
        }
    }

    @Test
    public void receiptPrintsInSegmentsOverSoh() throws Exception {
        printAndCheck(PACKET_ENCAPSULATE_LEVEL.SOH);
    }

    @Test
    public void receiptPrintsInSegmentsRaw() throws Exception {
        printAndCheck(PACKET_ENCAPSULATE_LEVEL.RAW);
    }

    @Test
    public void printerCommandsAreAnsweredThroughTheirCallbacks() throws Exception {
        connect(PACKET_ENCAPSULATE_LEVEL.SOH);
        assertTrue(m_lpt.getInfo(record("info")));
        assertArrayEquals(new byte[] {0x00, 0x00, 0x01, 'B', 'P', '8', '0'}, (byte[]) await("info"));

        // btlpt_status returns 1 here, then reports through both its result callback and its poll
        // callback.
        assertEquals(1, m_lpt.btlpt_status((byte) 0x00, record("status"), record("statuspoll")));
        assertArrayEquals(new byte[] {0x00, 0x02, 0x00, 0x00}, (byte[]) await("status"));
        assertArrayEquals(new byte[] {0x00, 0x00, 0x00}, (byte[]) await("statuspoll"));

        assertTrue(m_lpt.btlpt_set_sno("AB123456".getBytes(), record("setsno")));
        assertTrue(m_lpt.btlpt_get_sno(record("getsno")));
        // A serial number containing a dash is refused with false; this call takes no callback, so
        // it adds no event.
        assertFalse(m_lpt.btlpt_set_sno("AB-12345".getBytes()));
        byte[] expected = new byte[11];
        expected[1] = 0x0E;
        expected[2] = 0x08;
        // The expected reply is 11 bytes: zero, 0x0E, 0x08, then the serial number; the get must
        // answer with the same bytes as the set.
        System.arraycopy("AB123456".getBytes(), 0, expected, 3, 8);
        assertArrayEquals(expected, (byte[]) await("setsno"));
        assertArrayEquals(expected, (byte[]) await("getsno"));

        assertTrue(m_lpt.resetPrinter(record("reset")));
        assertArrayEquals(new byte[] {0x00, 0x0F, 0x01}, (byte[]) await("reset"));
        // m_resets shows the printer ran the reset exactly once.
        assertEquals(1, m_printer.m_resets);

        // 2500 bytes counting 0 to 255 over and over, so a dropped or reordered chunk changes the
        // flash contents compared below.
        byte[] font = new byte[2500];
        for (int i = 0; i < font.length; i++) font[i] = (byte) i;
        assertTrue(m_lpt.unlockFlash_fontImage(record("unlock")));
        assertTrue(m_lpt.writeFlash(new ByteArrayInputStream(font), record("flash")));
        // Unlock, write and lock are queued back to back and their replies awaited in that order;
        // an out-of-order event would be dropped by await and fail the test.
        assertTrue(m_lpt.lockFlash_fontImage(record("lock")));
        assertArrayEquals(new byte[] {0x00, 0x05, 0x01}, (byte[]) await("unlock"));
        assertArrayEquals(new byte[] {0x00, 0x06, 0x01}, (byte[]) await("flash"));
        assertArrayEquals(new byte[] {0x00, 0x05, 0x01}, (byte[]) await("lock"));
        assertArrayEquals(font, m_printer.m_flash.toByteArray());
        // After lock, m_printer must no longer be unlocked.
        assertFalse(m_printer.m_flashUnlocked);

        // an empty upload fails, and the next command still runs
        assertTrue(m_lpt.writeFlash(new ByteArrayInputStream(new byte[0]), record("emptyflash")));
        // A failed upload calls its callback with a null parameter instead of a reply array.
        assertEquals(null, await("emptyflash"));
        assertTrue(m_lpt.getInfo(record("info")));
        assertArrayEquals(new byte[] {0x00, 0x00, 0x01, 'B', 'P', '8', '0'}, (byte[]) await("info"));
    }

    @Test
    public void aReplayedQueueThatWasClearedAndRefilledGoesOn() throws Exception {
        connect(PACKET_ENCAPSULATE_LEVEL.SOH);
        // Turns on setLoopCurrentPrint. The test then checks that a queue cleared while paused and
        // refilled with d still runs d after resume.
        m_lpt.setLoopCurrentPrint(true);
        m_lpt.getInfo(record("a"));
        m_lpt.getInfo(record("b"));
        m_lpt.getInfo(record("c"));
        // Waiting for b drops a's event, and c may still be in flight when the queue is cleared.
        await("b");
        m_lpt.pause();
        m_lpt.clearPrintQueue();
        m_lpt.getInfo(record("d"));
        m_lpt.resume();
        assertArrayEquals(new byte[] {0x00, 0x00, 0x01, 'B', 'P', '8', '0'}, (byte[]) await("d"));
    }

    @Test
    public void paperOutReachesTheErrorCallback() throws Exception {
        connect(PACKET_ENCAPSULATE_LEVEL.RAW);
        // Status polls are answered with the paper-out code, which reaches the poll callback and
        // then the error callback, whose parameter is an empty string.
        m_printer.m_errorCode = Lpt_funcCHelper.VAL_PRINT_STATUS_K_ErrPaperout;
        byte[] page = "PAPER TEST\n".getBytes();
        m_lpt.page_pack_start(new byte[page.length], page.length);
        m_lpt.page_pack_mem(page, page.length);
        m_lpt.page_pack_end(record("read"), record("poll"), record("error"));
        assertArrayEquals(new byte[] {0x00, 0x03, 0x00}, (byte[]) await("poll"));
        assertEquals("", await("error"));

        // a poll ended by a cancel is told apart from an OK status
        m_printer.m_errorCode = Lpt_funcCHelper.VAL_PRINT_STATUS_K_LptPrinting;
        m_lpt.page_pack_start(new byte[page.length], page.length);
        m_lpt.page_pack_mem(page, page.length);
        m_lpt.page_pack_end(record("read"), record("poll"), record("error"));
        await("read");
        // The 600 ms wait lets polling for the still-printing status begin before freeInstance
        // ends it.
        Thread.sleep(600);
        Lpt_funcCHelper.freeInstance();
        // The cancelled poll's reply differs from the paper-out reply checked above.
        assertArrayEquals(new byte[] {0x00, 0x00, 0x01}, (byte[]) await("poll"));
        // getErrorCode_printer_description turns 0x0203 into this text, which names two
        // conditions.
        assertEquals("PaperOut, InstantPaperOut", Lpt_funcCHelper.getErrorCode_printer_description(0x0203));
    }

    private static byte[] frame(int seq, byte payload) {
        // Six bytes ending in an XOR check of the first byte, seq and payload: seq 0x05 with 'A'
        // (0x41) gives 0x01 ^ 0x05 ^ 0x41 = 0x45.
        return new byte[] {0x01, 0x00, 0x01, (byte) seq, payload, (byte) (0x01 ^ seq ^ payload)};
    }

    private static byte[] readMessage(CommCHelper link) throws InterruptedException {
        // Tries comm_read up to 300 times, sleeping 10 ms after each miss (about 3 s), and returns
        // null if nothing arrives.
        for (int i = 0; i < 300; i++, Thread.sleep(10)) {
            com.ralrero.lib.sp530.comm_protocol_c.T_BUFClass msg = link.comm_read();
            if (msg != null) return msg.buf_top_getClonedData();
        }
        return null;
    }

    @Test
    public void sohKeepsAnUnreadReplyAndTakesTheNextOneWhenSentAgain() throws Exception {
        PipedInputStream appIn = new PipedInputStream(1 << 16);
        PipedOutputStream peerOut = new PipedOutputStream(appIn);
        CommCHelper link = new CommCHelper();
        // Frames the link writes go into a pipe nobody reads; its 64 KiB buffer keeps those writes
        // from blocking during the test.
        link.comm_start(appIn, new PipedOutputStream(new PipedInputStream(1 << 16)));
        for (int i = 0; i < 500 && link.m_status == CommCHelper.STATUS_EVENTS.EVENT_UNKOWN; i++) Thread.sleep(2);
        peerOut.write(frame(0x05, (byte) 'A'));
        peerOut.flush();
        // Each 200 ms pause gives the link worker time to take in one frame before the next
        // arrives.
        Thread.sleep(200);
        peerOut.write(frame(0x09, (byte) 'B'));
        peerOut.flush();
        Thread.sleep(200);
        // Both frames arrived before any read, yet A comes out first; B, sent again with the same
        // seq, is read next.
        assertArrayEquals(new byte[] {'A'}, readMessage(link));
        peerOut.write(frame(0x09, (byte) 'B'));
        peerOut.flush();
        assertArrayEquals(new byte[] {'B'}, readMessage(link));
        link.comm_stop();
    }

    @Test
    public void sohResendsAFrameWhoseAckWasLostAndThePrinterRunsItOnce() throws Exception {
        connect(PACKET_ENCAPSULATE_LEVEL.SOH);
        // The printer drops one acknowledgement, so the helper sends the frame again. m_duplicates
        // counts the repeat, and m_commands shows the command ran only once.
        m_printer.m_acksToLose = 1;
        assertTrue(m_lpt.getInfo(record("info")));
        assertArrayEquals(new byte[] {0x00, 0x00, 0x01, 'B', 'P', '8', '0'}, (byte[]) await("info"));
        // Waits up to 3 s for the repeated frame to reach the printer.
        for (int i = 0; i < 300 && m_printer.m_duplicates == 0; i++) Thread.sleep(10);
        assertEquals(1, m_printer.m_duplicates);
        assertEquals(1, m_printer.m_commands);
        // The info callback fired only once: await took its single event and nothing is left in
        // the queue.
        assertTrue(Arrays.asList(m_events.toArray()).isEmpty());
    }
}
