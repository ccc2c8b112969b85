/*
 * Exercises H5Updater.update and FileLoader against StandInServer on a fresh Volley queue for each
 * test. The first test makes two update passes with one config. The first pass starts from version
 * 0, lays down the bundled index.html and fetches package 2, and the second pass asks for version
 * 2 and leaves the bundled files alone. The second test loads one package twice through
 * FileLoader, using a map as storage, then asks for a package the server does not have.
 */
package com.weltaria.app.common.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.weltaria.Wait;
import com.weltaria.app.common.UpdateConfig;
import com.weltaria.app.common.net.FileLoader;
import com.weltaria.stubs.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class H5UpdaterTest {

    private StandInServer server;
    private Application app;
    private RequestQueue queue;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(0).start();
        app = RuntimeEnvironment.getApplication();
        queue = Volley.newRequestQueue(app);
    }

    @After
    public void tearDown() {
        // The queue is stopped before the server so that no request is still pending when the port
        // closes.
        queue.stop();
        server.stop();
    }

    /**
     * Builds a one-entry zip in memory. Closing the stream at the end of the try block writes the
     * zip's closing records before toByteArray reads the bytes.
     */
    private static byte[] zipOf(String name, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes("UTF-8"));
        }
        return bytes.toByteArray();
    }

    @Test
    public void firstUpdateUnzipsTheBundledZipThenFetchesNewerPackages() throws Exception {
        server.addPackage(2, zipOf("level2.json", "{}"));
        // Only the update url is overridden, so the check goes to this server while the unzip
        // directory and the first-install flag come from UpdateConfig itself.
        UpdateConfig config = new UpdateConfig(app) {
            @Override
            public String getUpdateUrl() {
                return "http://" + server.getAddr() + "/h5/update.do";
            }
        };
        File bundled = new File(config.getUnzipDir(), "index.html");
        File level2 = new File(config.getUnzipDir(), "level2.json");

        H5Updater.update(app, config, queue);
        // The server lists every added version above the one asked for. Asked for 0, it offers
        // only package 2, so level2.json appearing marks the end of the first pass.
        Wait.until(level2::exists);
        assertTrue(bundled.exists());
        assertFalse(config.isFirstInstall());
        // Each entry is the lastupver decoded from ENCODE_DATA. A request without one would be
        // recorded as the text null.
        assertEquals("0", server.getAskedVersions().get(0));

        // index.html is deleted and must stay gone, which shows the second pass does not unzip the
        // bundled zip again.
        assertTrue(bundled.delete());
        H5Updater.update(app, config, queue);
        // The second pass must report version 2, the package the first pass installed.
        Wait.until(() -> server.getAskedVersions().size() == 2);
        assertEquals("2", server.getAskedVersions().get(1));
        assertFalse(bundled.exists());
    }

    /**
     * The fields are volatile so values set by the callbacks are seen by the polling test.
     * fromCache is a Boolean, so it stays null until onLoaded runs.
     */
    static class Loaded implements FileLoader.LoadCallback {
        volatile byte[] data;
        volatile Boolean fromCache;
        volatile VolleyError error;

        public void onLoaded(FileLoader.FileResult result, boolean cached) {
            data = result.getData();
            fromCache = cached;
        }

        public void onErrorResponse(VolleyError e) {
            error = e;
        }
    }

    @Test
    public void fileLoaderServesASecondLoadFromStorageAndReportsFailures() throws Exception {
        byte[] zip = zipOf("a.txt", "a");
        server.addPackage(5, zip);
        Map<String, byte[]> stored = new HashMap<>();
        // Storage is an in-memory map keyed however FileLoader chooses, and the second load is
        // expected to be served from it.
        FileLoader loader = new FileLoader(queue, new FileLoader.Storage() {
            public void save(String key, byte[] data) { stored.put(key, data); }
            public byte[] read(String key) { return stored.get(key); }
        });
        String url = "http://" + server.getAddr() + "/h5/pkg/5.zip";

        Loaded first = new Loaded();
        loader.load(url, first);
        Wait.until(() -> first.data != null);
        // The first load of a url must come from the network.
        assertFalse(first.fromCache);

        Loaded second = new Loaded();
        // There is no wait before these assertions: the second load is expected to call back
        // before load returns, straight from storage, with the same bytes that were sent.
        loader.load(url, second);
        assertTrue(second.fromCache);
        assertArrayEquals(zip, second.data);

        Loaded missing = new Loaded();
        // Only version 5 was added, so the server answers 404 for 6.zip and the callback should
        // get a VolleyError.
        loader.load("http://" + server.getAddr() + "/h5/pkg/6.zip", missing);
        Wait.until(() -> missing.error != null);
        assertNotNull(missing.error);
    }
}
