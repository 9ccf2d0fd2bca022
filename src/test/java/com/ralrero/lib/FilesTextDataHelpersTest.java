/*
 * Exercises small helpers under Robolectric: file names in external storage, display names and
 * extensions for URIs, JSON parsing, string checks and padding, time formatting, bit masks, byte
 * conversion of number arrays, string resources, the main-thread check and the heap log. Many
 * checks pair a normal input with an empty, null or malformed one, which fixes what each helper
 * returns in that case.
 */
package com.ralrero.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.TimeZone;

/**
 * FileHelper, FileUriHelper, JsonDataHelper, StringHelper, TimeStringHelper, BitHelper,
 * DataTypeConvertHelper, ResourcesHelper, ThreadHelper and MemoryHelper.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTextDataHelpersTest {

    private final Context m_context = RuntimeEnvironment.getApplication();

    @Test
    public void filenameListsAreSortedAndFiltered() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "files");
        dir.mkdirs();
        for (String name : new String[] {"b.bin", "a.bin", "c.txt"}) new File(dir, name).createNewFile();
        FileHelper helper = FileHelper.getInstance();
        // Names come back sorted whatever order they were created in, and the suffix filter keeps
        // only matching names.
        assertEquals(Arrays.asList("a.bin", "b.bin", "c.txt"), helper.getFilenameListFromExternalStorage("files"));
        assertEquals(Arrays.asList("a.bin", "b.bin"), helper.getFilenameListFromExternalStorage("files", ".bin"));
        // No match and a folder that does not exist both give null rather than an empty list.
        assertNull(helper.getFilenameListFromExternalStorage("files", ".png"));
        assertNull(helper.getFilenameList(dir.getPath() + "/none"));
    }

    @Test
    public void uriDisplayNamesAndExtensions() {
        FileUriHelper helper = FileUriHelper.getInstance();
        assertEquals("photo.jpg", helper.getDisplayName(m_context, Uri.parse("file:///sdcard/dcim/photo.jpg")));
        BaseCursor cursor = new BaseCursor() {
            @Override
            public int getColumnIndex(String column) {
                return OpenableColumns.DISPLAY_NAME.equals(column) ? 0 : -1;
            }

            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public String getString(int column) {
                return column == 0 ? "report.pdf" : null;
            }

            @Override
            public void close() {
            }
        };
        Uri content = Uri.parse("content://docs/1");
        // The stub cursor answers only the DISPLAY_NAME column, so the content URI's name must
        // come from the resolver. The file URI above yields its last path segment.
        org.robolectric.Shadows.shadowOf(m_context.getContentResolver()).setCursor(content, cursor);
        assertEquals("report.pdf", helper.getDisplayName(m_context, content));
        assertNull(helper.getDisplayName(null, content));
        assertNull(helper.getDisplayName(m_context, null));
        // Only the part from the last dot counts, so a.tar.gz gives .gz. A name with no dot and a
        // null name both give an empty string.
        assertEquals(".gz", helper.getExtension("a.tar.gz"));
        assertEquals("", helper.getExtension("README"));
        assertEquals("", helper.getExtension(null));
    }

    @Test
    public void textHelpers() throws Exception {
        assertEquals(7, JsonDataHelper.getInstance().getJSONObject("{\"a\":7}").getInt("a"));
        assertNull(JsonDataHelper.getInstance().getJSONObject("{broken"));
        assertNull(JsonDataHelper.getInstance().getJSONObject(""));

        StringHelper s = StringHelper.getInstance();
        assertTrue(s.isAlphabet("Abc"));
        assertFalse(s.isAlphabet("Ab1"));
        assertTrue(s.isAlphabetOrNumber("Ab1"));
        assertFalse(s.isAlphabetOrNumber("A-1"));
        assertEquals("1,234,567.89", s.parseAmountWithSeparator("1234567.89"));
        assertEquals("", s.parseAmountWithSeparator(""));
        // With group size 4, counting from the head turns 412233 into 4122 33, while counting from
        // the tail gives 41 2233. 123456 with size 2 from the tail splits evenly into 12/34/56.
        assertEquals("4122 33", s.addPaddingStartingFromHead(" ", "412233", 4));
        assertEquals("41 2233", s.addPaddingStartingFromTail(" ", "412233", 4, false));
        assertEquals("12/34/56", s.addPaddingStartingFromTail("/", "123456", 2, false));

        // The default zone is set to UTC so the formatted strings do not depend on the machine
        // running the test.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        TimeStringHelper t = TimeStringHelper.getInstance();
        assertEquals("20240229235959000", t.getTimeString(1709251199000L));
        assertEquals("2024-02-29", t.getTimeString(1709251199000L, "yyyy-MM-dd"));
        // A pattern that cannot be compiled yields an empty string rather than an exception. The
        // default format is 17 characters long.
        assertEquals("", t.getTimeString(0, "not a pattern q"));
        assertEquals(17, t.getCurrentTimeString().length());
    }

    @Test
    public void bitsAndNumberArrays() {
        BitHelper b = BitHelper.getInstance();
        // addBits ORs the mask in (0x80 | 0x05 = 0x85) and removeBits clears it again. 0x81 shares
        // one bit with 0x03, which is enough for at-least-one but not for all-bits.
        assertEquals((byte) 0x85, b.addBits((byte) 0x80, (byte) 0x05));
        assertEquals((byte) 0x80, b.removeBits((byte) 0x85, (byte) 0x05));
        assertTrue(b.isContainAtLeastOneBit((byte) 0x81, (byte) 0x03));
        assertFalse(b.isContainAllBits((byte) 0x81, (byte) 0x03));
        assertTrue(b.isContainAllBits((byte) 0x83, (byte) 0x03));

        DataTypeConvertHelper d = DataTypeConvertHelper.getInstance();
        float[] floats = {1.5f, -2.25f};
        // Each float becomes its four IEEE 754 bytes, most significant first: 1.5f is 3F C0 00 00
        // and -2.25f is C0 10 00 00.
        assertArrayEquals(new byte[] {0x3F, (byte) 0xC0, 0, 0, (byte) 0xC0, 0x10, 0, 0}, d.floatArray2ByteArray(floats));
        assertArrayEquals(floats, d.byteArray2FloatArray(d.floatArray2ByteArray(floats)), 0f);
        int[] ints = {1, -2};
        // Ints are written the same way, so -2 appears in two's complement as FF FF FF FE.
        assertArrayEquals(new byte[] {0, 0, 0, 1, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE}, d.intArray2ByteArray(ints));
        assertArrayEquals(ints, d.byteArray2IntArray(d.intArray2ByteArray(ints)));
    }

    @Test
    public void resourcesThreadsAndMemory() throws Exception {
        assertEquals("Starting", ResourcesHelper.getBaseContextString(m_context, R.string.starting));
        assertEquals("Stopping", ResourcesHelper.getContextString(m_context, R.string.stopping));
        assertEquals("Build: ", ResourcesHelper.getApplicationContextString(m_context, R.string.build_wcolon));
        // A null context gives null instead of throwing.
        assertNull(ResourcesHelper.getContextString(null, R.string.starting));

        assertTrue(ThreadHelper.getInstance().isMainThread());
        final boolean[] onWorker = {true};
        // A one-element array carries the answer out of the lambda, and join makes the worker's
        // write visible before the assertion.
        Thread worker = new Thread(() -> onWorker[0] = ThreadHelper.getInstance().isMainThread());
        worker.start();
        worker.join();
        assertFalse(onWorker[0]);
        // Only runs the heap log, which must complete without an exception.
        MemoryHelper.getInstance().logHeapSize();
    }
}
