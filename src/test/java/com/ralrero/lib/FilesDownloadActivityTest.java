/*
 * Drives the file download screen, the HTTP fetch helper and the external-storage helper against a
 * local HTTP server that is started fresh for each test and stopped after it. The server answers
 * any path ending in .bin with a fixed body and anything else with 404. Paths under /slow sleep a
 * second first. Every request is counted in m_requests, which tests read to tell real fetches from
 * cached or skipped ones. The activity tests click Start and then pump the main looper until the
 * summary toast appears.
 */
package com.ralrero.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * FilesDownloadActivity, HTTPDownload and LocalPersistentStore against an HTTP server on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesDownloadActivityTest {

    private static final byte[] CONTENT = "file content".getBytes();
    private HttpServer m_server;
    private String m_base;
    private int m_requests;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, and m_base is built from the port actually
        // bound, so tests never clash over a fixed one.
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        m_server.createContext("/", exchange -> {
            m_requests++;
            if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                try { Thread.sleep(1000); } catch (InterruptedException e) { }
            }
            boolean found = exchange.getRequestURI().getPath().endsWith(".bin");
            // A length of -1 tells the JDK server there is no body, so 404 replies carry none.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? CONTENT.length : -1);
            try (OutputStream os = exchange.getResponseBody()) {
                if (found) os.write(CONTENT);
            }
        });
        m_server.start();
        m_base = "http://127.0.0.1:" + m_server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        m_server.stop(0);
    }

    private File external(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    @Test
    public void startDownloadsEveryUrlAndReturnsOk() throws Exception {
        File dir = external("dl");
        dir.mkdirs();
        // A stale a.bin is written first, so the later byte check proves that the download
        // overwrites an existing file.
        Files.write(new File(dir, "a.bin").toPath(), "old".getBytes());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilesDownloadActivity.class);
        intent.putStringArrayListExtra(FilesDownloadActivity.KEY_URL_FILE_LIST,
                new ArrayList<>(Arrays.asList(m_base + "a.bin", m_base + "missing")));
        intent.putExtra(FilesDownloadActivity.KEY_DOWNLOAD_DIRECTORY, "dl");
        FilesDownloadActivity activity = Robolectric.buildActivity(FilesDownloadActivity.class, intent).setup().get();
        // Setting up the activity alone is expected to create a .nomedia file under the ralrero
        // folder of external storage.
        assertTrue(new File(external("ralrero"), ".nomedia").exists());

        activity.findViewById(R.id.btn_start).performClick();
        String expected = "Download success: 1, fail: 1";
        // Polls for up to 500 rounds of 10 ms, about five seconds, and idles the main looper each
        // round so toasts posted to it are shown. The missing URL gets a 404 and counts as the one
        // failure.
        for (int i = 0; i < 500 && !expected.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, ShadowToast.getTextOfLatestToast());

        assertArrayEquals(CONTENT, Files.readAllBytes(new File(dir, "a.bin").toPath()));
        String[] names = dir.list();
        // The directory is expected to hold exactly two entries after the run. One URL stays on
        // the to-be-downloaded list and one moves to the downloaded list.
        assertEquals(2, names.length);
        assertEquals(1, ((ListView) activity.findViewById(R.id.list_files_tobedownload)).getAdapter().getCount());
        assertEquals(1, ((ListView) activity.findViewById(R.id.list_files_downloaded)).getAdapter().getCount());

        activity.findViewById(R.id.btn_stop).performClick();
        activity.finish();
        // After this run, finishing gives RESULT_OK with KEY_HAVE_FILE_DOWNLOADED set. The run
        // with no URL below ends as RESULT_CANCELED instead.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(FilesDownloadActivity.KEY_HAVE_FILE_DOWNLOADED, false));
    }

    @Test
    public void startWithoutUrlsOnlyToasts() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilesDownloadActivity.class);
        intent.putStringArrayListExtra(FilesDownloadActivity.KEY_URL_FILE_LIST, new ArrayList<String>());
        intent.putExtra(FilesDownloadActivity.KEY_DOWNLOAD_DIRECTORY, "dl");
        FilesDownloadActivity activity = Robolectric.buildActivity(FilesDownloadActivity.class, intent).setup().get();
        activity.findViewById(R.id.btn_start).performClick();
        assertEquals("No file url in the list", ShadowToast.getTextOfLatestToast());
        activity.finish();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // Removing the extra checks that a missing list is handled like an empty one, with the
        // same toast.
        intent.removeExtra(FilesDownloadActivity.KEY_URL_FILE_LIST);
        activity = Robolectric.buildActivity(FilesDownloadActivity.class, intent).setup().get();
        activity.findViewById(R.id.btn_start).performClick();
        assertEquals("No file url in the list", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startAfterStopWaitsForTheRunningDownload() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilesDownloadActivity.class);
        intent.putStringArrayListExtra(FilesDownloadActivity.KEY_URL_FILE_LIST, new ArrayList<>(Arrays.asList(m_base + "slow.bin")));
        intent.putExtra(FilesDownloadActivity.KEY_DOWNLOAD_DIRECTORY, "dl");
        FilesDownloadActivity activity = Robolectric.buildActivity(FilesDownloadActivity.class, intent).setup().get();
        activity.findViewById(R.id.btn_start).performClick();
        // Waits up to about one second for the server to see the slow request, so Stop is clicked
        // while that download is still in its one-second sleep.
        for (int i = 0; i < 200 && m_requests == 0; i++) Thread.sleep(5);
        activity.findViewById(R.id.btn_stop).performClick();
        activity.findViewById(R.id.btn_start).performClick();
        // Pressing Start while the stopped download is still running gives this toast instead of a
        // second download.
        assertEquals("Please wait for current download finish", ShadowToast.getTextOfLatestToast());
        String expected = "Download success: 1, fail: 0";
        for (int i = 0; i < 500 && !expected.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A single request proves the refused Start never fetched the file again.
        assertEquals(1, m_requests);
    }

    @Test
    public void httpDownloadGivesBytesNullOrIOException() throws Exception {
        assertArrayEquals(CONTENT, HTTPDownload.OpenHttpByteConnection(RuntimeEnvironment.getApplication(), m_base + "a.bin"));
        // A 404 yields null rather than an exception. A refused connection after the server stops
        // must surface as IOException.
        assertNull(HTTPDownload.OpenHttpByteConnection(RuntimeEnvironment.getApplication(), m_base + "missing"));
        int port = m_server.getAddress().getPort();
        m_server.stop(0);
        try {
            HTTPDownload.OpenHttpByteConnection(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + port + "/a.bin");
            throw new AssertionError("a refused connection must throw");
        } catch (IOException expected) {
        }
    }

    @Test
    public void localStoreWritesMovesRemovesAndCaches() {
        LocalPersistentStore.writeDataToSDCard("store", "one.bin", CONTENT);
        assertTrue(LocalPersistentStore.checkFileExist("store", "one.bin"));
        LocalPersistentStore.moveFile("store", "one.bin", "two.bin");
        // moveFile renames within the folder, so only the new name is listed.
        assertEquals(Arrays.asList("two.bin"), Arrays.asList(LocalPersistentStore.listDirectory("store").list()));
        LocalPersistentStore.removeFile("store", "two.bin");
        assertTrue(!LocalPersistentStore.checkFileExist("store", "two.bin"));

        byte[] first = LocalPersistentStore.getPersistentData(RuntimeEnvironment.getApplication(), "store", "c.bin", m_base + "c.bin", null);
        byte[] second = LocalPersistentStore.getPersistentData(RuntimeEnvironment.getApplication(), "store", "c.bin", m_base + "c.bin", null);
        assertArrayEquals(CONTENT, first);
        assertArrayEquals(CONTENT, second);
        // Two reads of the same file cost one request: the first fetches and stores it, and the
        // second is served from storage.
        assertEquals(1, m_requests);
        assertTrue(LocalPersistentStore.checkFileExist("store", "c.bin"));
        // A URL answered with 404 gives null.
        assertNull(LocalPersistentStore.getPersistentData(RuntimeEnvironment.getApplication(), "store", "d", m_base + "d", null));
    }
}
