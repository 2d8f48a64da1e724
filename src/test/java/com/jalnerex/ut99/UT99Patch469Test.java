/*
 * Tests the patch downloader and extractor directly against a local HTTP server whose answer each
 * test supplies through serve. serve wraps that answer so the Range header of every request is
 * recorded, then points ut99.patch.url at the server, and stop undoes both. refusal runs
 * ensureInstalled and returns the exception message, failing the test if the call completes,
 * because no archive served here can pass. The extractor is reached by reflection on its private
 * static method.
 */
package com.jalnerex.ut99;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UT99Patch469Test {

    /**
     * Discards progress, so the tests check only the results and refusals.
     */
    private static final UT99Patch469.Progress QUIET = new UT99Patch469.Progress() {
        @Override
        public void onProgress(String message, int percent) {
        }
    };

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The Range header of each request the server got, "" for none. */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String url;

    private void serve(final HttpHandler answer) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/patch.zip";
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Recorded before the answer runs, so every request is counted. The finally block
                // ends each exchange even when the answer throws.
                String range = exchange.getRequestHeaders().getFirst("Range");
                ranges.add(range == null ? "" : range);
                try {
                    answer.handle(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        System.setProperty("ut99.patch.url", url);
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
        System.clearProperty("ut99.patch.url");
    }

    /** Runs ensureInstalled, which no download made here can pass, and returns its refusal. */
    private String refusal(File gameDir) {
        try {
            UT99Patch469.ensureInstalled(gameDir, QUIET);
        } catch (IOException e) {
            return e.getMessage();
        }
        fail("installed a made-up download");
        return null;
    }

    /**
     * Declares length bytes but writes only sent zero bytes. When sent is smaller, closing the
     * exchange cuts the body short, and the client sees the download end early.
     */
    private static void answer(HttpExchange exchange, int code, int length, int sent)
            throws IOException {
        exchange.sendResponseHeaders(code, length);
        exchange.getResponseBody().write(new byte[sent]);
        exchange.getResponseBody().flush();
    }

    @Test
    public void resumesACutDownloadAndRestartsARefusedRange() throws Exception {
        serve(new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String range = exchange.getRequestHeaders().getFirst("Range");
                if (range == null) {
                    // Cut short: fewer bytes than the Content-Length promises.
                    answer(exchange, 200, 100, 40);
                } else if (range.equals("bytes=40-")) {
                    answer(exchange, 206, 60, 60);
                } else {
                    exchange.sendResponseHeaders(416, -1);
                }
            }
        });
        File gameDir = tmp.getRoot();
        File part = new File(gameDir, "469patch.zip.part");
        // First call: with no part file there is no Range, and the 200 body stops at 40 of 100
        // bytes, which the part file keeps. Second call resumes with bytes=40- and gets the other
        // 60 bytes. The resulting 100 zero bytes fail the checksum, so the part file is deleted.
        assertEquals("Download ended early at 40 of 100 bytes", refusal(gameDir));
        assertEquals(40, part.length());
        assertTrue(refusal(gameDir).startsWith("Downloaded 469 patch does not match"));
        assertFalse(part.exists());
        assertEquals(Arrays.asList("", "bytes=40-"), ranges);

        // A 10-byte part file makes the next call ask for bytes=10-. The 416 refusal sends the
        // client back to a plain request, which again stops at 40 bytes, so the part file ends at
        // 40.
        FileOutputStream stale = new FileOutputStream(part);
        stale.write(new byte[10]);
        stale.close();
        ranges.clear();
        refusal(gameDir);
        assertEquals(Arrays.asList("bytes=10-", ""), ranges);
        assertEquals(40, part.length());
    }

    @Test
    public void refusesErrorsAndBadRedirects() throws Exception {
        serve(new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/missing")) {
                    exchange.sendResponseHeaders(404, -1);
                } else if (path.equals("/nowhere")) {
                    exchange.sendResponseHeaders(302, -1);
                } else {
                    exchange.getResponseHeaders().set("Location", url);
                    exchange.sendResponseHeaders(307, -1);
                }
            }
        });
        File gameDir = tmp.getRoot();
        // /patch.zip redirects to itself, and the client gives up after 5 requests with this
        // message.
        assertEquals("Too many redirects fetching the 469 patch", refusal(gameDir));
        assertEquals(5, ranges.size());
        // The other two paths check a plain 404 and a redirect that names no target.
        System.setProperty("ut99.patch.url", url.replace("patch.zip", "missing"));
        assertEquals("Download failed: HTTP 404", refusal(gameDir));
        System.setProperty("ut99.patch.url", url.replace("patch.zip", "nowhere"));
        assertEquals("Redirect with no Location header", refusal(gameDir));
        assertFalse(UT99Patch469.isInstalled(gameDir));
    }

    @Test
    public void extractsOnlyTheWantedFiles() throws Exception {
        // Each entry's content is its own name, so every written file can be traced to the entry
        // it came from.
        File zip = tmp.newFile("patch.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        for (String name : new String[] {"System/Core.u", "system\\BOTPACK.U",
                "SystemLocalized/int/Core.int", "SystemLocalized\\int\\Engine.int",
                "SystemLocalized/int/", "System/Unwanted.u", "Maps/Engine.u", "Help/Core.int",
                "System/../Engine.u", "System/Fire.int"}) {
            out.putNextEntry(new ZipEntry(name));
            out.write(name.getBytes("UTF-8"));
        }
        out.close();
        File systemDir = tmp.newFolder("System");
        Method extract = UT99Patch469.class.getDeclaredMethod(
                "extract", File.class, File.class, UT99Patch469.Progress.class);
        extract.setAccessible(true);
        // Only entries under System and SystemLocalized/int with wanted names are written. Folder
        // names match regardless of case and slash direction. The directory entry, the other
        // folders, unlisted names and the entry that climbs out with .. add nothing. The call
        // returns 2 here even though four files are written.
        assertEquals(2, extract.invoke(null, zip, systemDir, QUIET));
        assertEquals(new HashSet<>(Arrays.asList("Core.u", "BOTPACK.U", "Core.int", "Engine.int")),
                new HashSet<>(Arrays.asList(systemDir.list())));
        // Engine.int holds the backslash entry's name, which shows that entry, and not another,
        // supplied the file.
        assertEquals("SystemLocalized\\int\\Engine.int", new String(
                Files.readAllBytes(new File(systemDir, "Engine.int").toPath()), "UTF-8"));
    }
}
