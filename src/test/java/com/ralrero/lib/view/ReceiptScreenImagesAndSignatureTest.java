/*
 * Builds a receipt view from the IDs it looks up, fills it from a Data_trans_summary, and checks
 * the texts shown and the captured image. Bitmaps are converted to packed printer bits and back,
 * and the signature pad records strokes and writes them to a file. The receipt tests share
 * receiptLayout and summary, and the signature test drives the pad with synthesized MotionEvents
 * through touch. Each test builds its own views on an Activity that Robolectric sets up.
 */
package com.ralrero.lib.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrero.lib.ImageHelper;
import com.ralrero.lib.R;
import com.ralrero.lib.ViewCaptureHelper;
import com.ralrero.lib.data.Data_binaryImageBitPadded;
import com.ralrero.lib.data.Data_drawable_lineset;
import com.ralrero.lib.data.Data_line;
import com.ralrero.lib.data.Data_trans_summary;
import com.ralrero.lib.printer.bp80.BP80_imageHelper;
import com.ralrero.lib.sp530.data.Data_AP_ONE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ReceiptScreenImagesAndSignatureTest {

    /**
     * An Activity set up by Robolectric, used as context and as a host for views.
     */
    private final Activity m_activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** The host app's receipt layout: the views TransactionReceiptLinearLayout looks up. */
    private TransactionReceiptLinearLayout receiptLayout() {
        TransactionReceiptLinearLayout receipt = new TransactionReceiptLinearLayout(m_activity);
        receipt.setOrientation(LinearLayout.VERTICAL);
        // A TextView for each field the receipt fills.
        int[] ids = {R.id.val_billno, R.id.val_salesstaff, R.id.val_merchantname, R.id.val_terminalno,
                R.id.val_merchantno, R.id.val_cardtypenumber, R.id.val_cardnumber, R.id.val_txBig, R.id.val_tx,
                R.id.val_expiry, R.id.val_batchno, R.id.val_traceno, R.id.val_datetime, R.id.val_refno, R.id.val_appcode};
        for (int id : ids) {
            TextView tv = new TextView(m_activity);
            tv.setId(id);
            receipt.addView(tv);
        }
        // Empty containers: setUI fills the amount rows and the signature rows.
        for (int id : new int[] {R.id.container_amount, R.id.container_signature}) {
            LinearLayout container = new LinearLayout(m_activity);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setId(id);
            receipt.addView(container);
        }
        DrawableLinearLayout signature = new DrawableLinearLayout(m_activity);
        signature.setId(R.id.transaction_receipt_signature);
        // The signature pad is given 300 by 100 pixels.
        receipt.addView(signature, new LinearLayout.LayoutParams(300, 100));
        // Called after every view is added, so the views the layout looks up already exist.
        receipt.initUIParams();
        return receipt;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Data_trans_summary summary(String sts) {
        Data_AP_ONE ap = new Data_AP_ONE();
        // The hex holds 56 bytes, since 112 hex characters at two per byte give 56.
        String tlvs = "9A03241217" + "9F2103134500" + "9F1C083737303030313300" + "9F0206000000012345"
                + "9F0306000000000100" + "5A084123456789013302" + "5F2403271231";
        // The data is five zero bytes, a two-byte length, the status, then the TLVs. The length is
        // 2 + 56 = 58, written as 003A, so it counts the two status bytes and the TLVs.
        ap.m_dataArray = com.ralrero.lib.ByteHexHelper.getInstance().hexStringToByteArray(
                "0000000000" + String.format("%04X", 2 + tlvs.length() / 2) + sts + tlvs);
        return new Data_trans_summary(ap);
    }

    @Test
    public void receiptShowsTheTransactionAndIsCaptured() throws Exception {
        TransactionReceiptLinearLayout receipt = receiptLayout();
        receipt.setUI(summary("0080"));
        // Only the last four digits of the card number are shown.
        assertEquals("XXXXXXXXXXXX3302", text(receipt, R.id.val_cardnumber));
        assertEquals("12/27", text(receipt, R.id.val_expiry));
        assertEquals("24/12/17 13:45", text(receipt, R.id.val_datetime));
        assertEquals("3737303030313300", text(receipt, R.id.val_terminalno));
        LinearLayout amounts = receipt.findViewById(R.id.container_amount);
        // Amount rows are read by position: first, third, fourth and last.
        assertEquals("$123.45", text(amounts.getChildAt(0), R.id.element2));
        assertEquals("HKD $124.45", text(amounts.getChildAt(2), R.id.element2));
        assertEquals("(OFFLINE)", text(amounts.getChildAt(3), R.id.element1));
        assertEquals("- APPROVE -", text(amounts.getChildAt(amounts.getChildCount() - 1), R.id.element1));
        LinearLayout signatureArea = receipt.findViewById(R.id.container_signature);
        assertEquals("NO SIGNATURE REQUIRED", text(signatureArea.getChildAt(0), R.id.element1));
        // The signature pad is hidden when no signature is needed.
        assertEquals(View.GONE, receipt.m_drawable_signature.getVisibility());

        // The capture is 384 by 900 exactly, whatever size the view would take.
        Bitmap bmp = ViewCaptureHelper.getInstance().getBmpImageWithExactlyDimension(m_activity, receipt, 384, 900);
        assertEquals(384, bmp.getWidth());
        assertEquals(900, bmp.getHeight());
        File file = new File(m_activity.getCacheDir(), "receipt.png");
        assertTrue(ViewCaptureHelper.getInstance().captureImageWithWidthHasExactlyDimension(m_activity, receipt, 384, file.getPath(), true));
        byte[] png = java.nio.file.Files.readAllBytes(file.toPath());
        // The file starts with the PNG signature bytes.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(png, 4));
        File missing = new File(m_activity.getCacheDir(), "no_such_folder/receipt.png");
        // A path in a folder that does not exist gives false rather than an exception.
        assertFalse(ViewCaptureHelper.getInstance().captureImageWithWidthHasExactlyDimension(m_activity, receipt, 384, missing.getPath(), true));

        TransactionReceiptLinearLayout demo = receiptLayout();
        demo.setUIForDemo();
        assertEquals("DEMO", text(demo, R.id.val_billno));
        // The demo fills eight amount rows.
        assertEquals(8, ((LinearLayout) demo.findViewById(R.id.container_amount)).getChildCount());
    }

    @Test
    public void imagesBecomePrinterBitsAndBack() {
        ImageHelper helper = ImageHelper.getInstance();
        Bitmap src = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.WHITE);
        src.setPixel(0, 0, Color.BLACK);
        src.setPixel(9, 0, Color.BLACK);
        src.setPixel(15, 1, Color.BLACK);
        // Each 16-pixel row packs into 2 bytes, and pixel 8k + n is bit n of byte k. So (0,0)
        // gives 0x01 and (9,0) gives 0x02 in row 0, and (15,1) gives 0x80 in the last byte.
        Data_binaryImageBitPadded bits = helper.padToBinaryBitData(src, true);
        assertArrayEquals(new byte[] {0x01, 0x02, 0x00, (byte) 0x80}, bits.m_data);
        Bitmap back = helper.unpadBinaryBitDataToBmp(bits, true);
        assertEquals(Color.BLACK, back.getPixel(9, 0));
        assertEquals(Color.WHITE, back.getPixel(8, 0));

        Bitmap red = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // 76 matches 255 × 0.299 rounded down.
        assertEquals(76, Color.red(helper.color2greyscale(red).getPixel(1, 1)));
        Bitmap printer = helper.convert2PrinterBP80Bmp(red, 127);
        assertEquals(384, printer.getWidth());
        assertEquals(48, printer.getHeight());
        // Red's grey value of 76 is below the threshold of 127, so its pixels print black.
        assertEquals(Color.BLACK, printer.getPixel(100, 10));
        assertEquals(10, helper.createScaledBitmap(red, 10, 4, false).getWidth());

        Data_binaryImageBitPadded pyramid = BP80_imageHelper.getInstance().getPyramid();
        // A 128-row image at 48 bytes a row, 384 pixels, given the indices used here.
        assertEquals(128, pyramid.m_height);
        assertEquals((byte) 0xFF, pyramid.m_data[47]);
        // Row 127 has its first three bytes set and the fourth clear.
        assertEquals((byte) 0xFF, pyramid.m_data[127 * 48 + 2]);
        assertEquals(0, pyramid.m_data[127 * 48 + 3]);
        assertNull(BP80_imageHelper.getInstance().getPyramid(0, 24));
    }

    /**
     * Creates the event at screen coordinates, then resets it to view-local ones, and hands it
     * straight to onTouchEvent without dispatch.
     */
    private static void touch(View v, int action, float x, float y) {
        int[] origin = new int[2];
        v.getLocationOnScreen(origin);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, origin[0] + x, origin[1] + y, 0);
        event.setLocation(x, y);
        v.onTouchEvent(event);
    }

    @Test
    public void signatureStrokesAreRecordedAndRoundTripThroughAFile() throws Exception {
        LinearLayout root = new LinearLayout(m_activity);
        DrawableLinearLayout pad = new DrawableLinearLayout(m_activity);
        root.addView(pad, new LinearLayout.LayoutParams(300, 100));
        m_activity.setContentView(root);
        // Runs the pending layout so the pad has its 300 by 100 size before touches.
        shadowOf(Looper.getMainLooper()).idle();

        touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
        touch(pad, MotionEvent.ACTION_MOVE, 14, 10);
        touch(pad, MotionEvent.ACTION_MOVE, 30, 10);
        touch(pad, MotionEvent.ACTION_MOVE, 30, 40);
        touch(pad, MotionEvent.ACTION_UP, 31, 40);
        // Down, three moves and up give 3 lines. The move to 14 ends no line of its own, since the
        // first line stops at x 30, and the up at 31 closes the third line.
        assertEquals(3, pad.getLineSetSize());
        Data_line first = pad.getLineSet().get(0);
        assertEquals(30f, first.stopX, 0f);
        assertEquals(31f, pad.getLineSet().get(2).stopX, 0f);

        File file = new File(m_activity.getCacheDir(), "sig_241217_134500_3737303030313300.bin");
        pad.exportLineset2DrawableLineset().write2file(file.getPath());
        // Reading back gives the pad's size and the same three lines.
        Data_drawable_lineset read = Data_drawable_lineset.readFromFile(file.getPath());
        assertEquals(300, read.m_width);
        assertEquals(100, read.m_height);
        assertEquals(3, read.m_lines.size());
        assertEquals(40f, read.m_lines.get(1).stopY, 0f);
        // A missing file gives null.
        assertNull(Data_drawable_lineset.readFromFile(file.getPath() + ".missing"));
        java.io.File empty = new java.io.File(file.getPath() + ".empty");
        assertTrue(empty.createNewFile() || empty.exists());
        // An empty file also gives null.
        assertNull(Data_drawable_lineset.readFromFile(empty.getPath()));

        DrawableLinearLayout shown = new DrawableLinearLayout(m_activity);
        shown.setLayoutParams(new LinearLayout.LayoutParams(300, 100));
        // A second pad loads the saved strokes.
        shown.load(file.getPath());
        assertEquals(3, shown.getLineSetSize());
        pad.setEditable(false);
        pad.clear();
        touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
        // Once the pad is not editable, a touch after clear records no line.
        assertEquals(0, pad.getLineSetSize());
        assertNotNull(read.getLineSet());
    }
}
