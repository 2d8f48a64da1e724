/*
 * Drives both launcher activities under Robolectric against a local HTTP server, checking the text
 * each one ends on and how many requests it makes. serve starts the server before each test and
 * points the ut99.patch.url property at its /release path, and stop shuts it down and clears the
 * property afterwards. The first test lets each activity download a made-up archive and expects a
 * checksum refusal. The second plants the install marker and expects no request at all.
 */
package com.jalnerex.ut99;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /**
     * Counted atomically because the handler runs on the server's threads while the test thread
     * reads the total.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private File gameDir;

    /** Serves /release as a redirect to /patch.zip, a made-up archive, as GitHub's CDN would. */
    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, which the next line reads back to build the
        // URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                if (exchange.getRequestURI().getPath().equals("/release")) {
                    exchange.getResponseHeaders().set("Location", base + "/patch.zip");
                    // A length of -1 sends no body, so the client gets only the Location header to
                    // follow.
                    exchange.sendResponseHeaders(302, -1);
                } else {
                    // Builds one zip entry of 1000 zero bytes, which the tests expect to fail the
                    // published checksum.
                    ByteArrayOutputStream zip = new ByteArrayOutputStream();
                    ZipOutputStream out = new ZipOutputStream(zip);
                    out.putNextEntry(new ZipEntry("System/Core.u"));
                    out.write(new byte[1000]);
                    out.close();
                    // Content-Length is the exact archive size, so the download counts as complete
                    // and the checksum is what refuses it.
                    exchange.sendResponseHeaders(200, zip.size());
                    zip.writeTo(exchange.getResponseBody());
                }
                exchange.close();
            }
        });
        server.start();
        // Points the installer's download at this server, and stop clears it so no later test
        // inherits the override.
        System.setProperty("ut99.patch.url", base + "/release");
        // The same folder that GameActivity passes to ensureInstalled, so the assertions look
        // where the install writes.
        gameDir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    @After
    public void stop() {
        server.stop(0);
        System.clearProperty("ut99.patch.url");
    }

    @Test
    public void refusesAnArchiveThatFailsTheChecksum() throws Exception {
        // Each launch follows the redirect and then fetches the archive, which is 2 requests per
        // activity and 4 in all, as checked below. The part file must be gone, so a refused
        // download is not resumed on a later launch.
        for (Class<? extends Activity> activity : Arrays.asList(GameActivity.class, VrActivity.class)) {
            String text = Launch.start(activity);
            assertTrue(text, text.startsWith("Downloaded 469 patch does not match its published checksum"));
            assertFalse(new File(gameDir, "469patch.zip.part").exists());
            assertFalse(UT99Patch469.isInstalled(gameDir));
        }
        assertEquals(4, requests.get());
    }

    @Test
    public void skipsTheDownloadOnceInstalled() throws Exception {
        // An existing System/UT99Quest469.installed marks the patch as present, so the launch
        // shows the success text without contacting the server.
        assertTrue(new File(gameDir, "System").mkdirs());
        assertTrue(new File(gameDir, "System/UT99Quest469.installed").createNewFile());
        assertEquals("OldUnreal v469e is installed", Launch.start(GameActivity.class));
        assertEquals(0, requests.get());
    }
}
