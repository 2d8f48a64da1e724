package com.jalnerex.ut99;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads, checksums and installs the OldUnreal 469 patch.
 */
final class UT99Patch469 {

    interface Progress {
        /** {@code percent} is 0-100 or -1 when indeterminate. */
        void onProgress(String message, int percent);
    }

    private static final String TAG = "UT99Patch469";

    /** The OldUnreal release to track. Bump this together with {@link #ASSET_URL}. */
    static final String RELEASE_TAG = "v469e";
    private static final String ASSET_URL =
            "https://github.com/OldUnreal/UnrealTournamentPatches/releases/download/" + RELEASE_TAG
            + "/OldUnreal-UTPatch469e-Windows-x86.zip";
    private static final String ASSET_SHA256 =
            "8c94eb7e990f5480b1fb7bcb1bd15c2512da134dbf01bfa16e7f99f0a8a0ee86";

    /**
     * Expected size of the release asset. Used to recognise an already complete part file
     * and as the total when the server reports no content length.
     */
    private static final long ASSET_BYTES = 106165760L;
    private static final int MAX_REDIRECTS = 5;

    /** Written to {@code System/} once the patch has been installed. */
    private static final String MARKER = "UT99Quest469.installed";

    /** Every script package from the archive's {@code System/} that gets installed. */
    private static final Set<String> WANTED_U = new HashSet<>(Arrays.asList(
            "botpack.u", "core.u", "de.u", "editor.u", "engine.u", "epiccustommodels.u",
            "fire.u", "ipdrv.u", "ipserver.u", "multimesh.u", "oldunreal469c.u", "relics.u",
            "relicsbindings.u", "skeletalchars.u", "ubrowser.u", "udemo.u", "umenu.u",
            "unreali.u", "unrealshare.u", "utbrowser.u", "utmenu.u", "utserveradmin.u",
            "uweb.u", "uwindow.u"));

    static boolean isInstalled(File gameDir) {
        return new File(new File(gameDir, "System"), MARKER).isFile();
    }

    /**
     * Installs the 469 patch into {@code gameDir} unless it is already installed.
     *
     * <p>A partial download is kept in the game directory and resumed on the next attempt,
     * but the archive is removed as soon as it has been extracted.
     *
     * @throws IOException if the patch cannot be downloaded, verified against its
     *     published SHA-256 checksum, or installed.
     */
    static void ensureInstalled(File gameDir, Progress progress) throws IOException {
        // System/ is created before the marker check, so it also exists for the extraction below
        // on a first run.
        File systemDir = new File(gameDir, "System");
        if (!systemDir.isDirectory() && !systemDir.mkdirs()) {
            throw new IOException("Cannot create " + systemDir.getAbsolutePath());
        }
        if (isInstalled(gameDir)) {
            Log.i(TAG, "UT99QUEST_469_PATCH: already installed, skipping");
            return;
        }
        // The partial archive sits beside System/ rather than in it, under a fixed name, so a
        // later call finds it and resumes.
        File part = new File(gameDir, "469patch.zip.part");
        try {
            download(part, progress);
        } catch (IOException e) {
            // The part file is kept on purpose: the next call resumes from its current length.
            Log.w(TAG, "UT99QUEST_469_PATCH: download failed with "
                    + (part.isFile() ? part.length() : 0) + " bytes kept for resume", e);
            throw e;
        }
        try {
            verify(part, progress);
        } catch (IOException e) {
            // A file that fails its checksum cannot be resumed into a good one, so the next
            // attempt starts from zero.
            deleteQuietly(part);
            throw e;
        }
        // The marker is written only after this count check passes, so an interrupted or short
        // install runs again next time.
        int installed = extract(part, systemDir, progress);
        if (installed < WANTED_U.size()) {
            deleteQuietly(part);
            throw new IOException("Expected " + WANTED_U.size() + " script packages, got "
                    + installed + ". The download may be from an unexpected release.");
        }
        writeMarker(systemDir);
        deleteQuietly(part);
        Log.i(TAG, "UT99QUEST_469_PATCH: installed " + installed + " packages from " + RELEASE_TAG);
    }

    private static void deleteQuietly(File file) {
        if (file.isFile() && !file.delete()) {
            Log.w(TAG, "UT99QUEST_469_PATCH: could not delete " + file.getAbsolutePath());
        }
    }

    /**
     * Downloads {@link #ASSET_URL}, or the URL in the system property {@code ut99.patch.url}, into
     * {@code part}, resuming any partial file already there.
     */
    private static void download(File part, Progress progress) throws IOException {
        // The property lets runs and tests point the download at a server on this machine.
        String url = System.getProperty("ut99.patch.url", ASSET_URL);
        // Resuming relies on the part file holding only a prefix of the asset; a file of exactly
        // ASSET_BYTES is taken as complete and left for verify to judge.
        long existing = part.isFile() ? part.length() : 0;
        if (existing == ASSET_BYTES) {
            Log.i(TAG, "UT99QUEST_469_PATCH: part file is already complete, skipping download");
            progress.onProgress(formatMb(existing) + " of " + formatMb(ASSET_BYTES), 100);
            return;
        }
        if (existing > 0) {
            Log.i(TAG, "UT99QUEST_469_PATCH: resuming at " + existing + " bytes");
        }
        HttpURLConnection conn = open(url, existing);
        try {
            int code = conn.getResponseCode();
            // 416 means the requested range starts past the end of the remote file.
            if (code == 416) {
                // The partial file is no longer valid. Start again from zero.
                conn.disconnect();
                if (!part.delete()) {
                    throw new IOException("Cannot reset partial download");
                }
                conn = open(url, 0);
                code = conn.getResponseCode();
                existing = 0;
            }
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("Download failed: HTTP " + code);
            }
            // A server that ignores the Range header answers 200 with the whole file.
            long resumed = (code == HttpURLConnection.HTTP_OK) ? 0 : existing;
            // getContentLength is -1 when unknown and counts only the bytes still to come. For
            // example, resuming at 50,000,000 with 56,165,760 left gives 106,165,760.
            long length = resumed + Math.max(conn.getContentLength(), 0);
            if (length <= resumed) {
                length = ASSET_BYTES;
            }
            if (length != ASSET_BYTES) {
                Log.w(TAG, "UT99QUEST_469_PATCH: asset is " + length + " bytes, expected "
                        + ASSET_BYTES + "; the pinned release may have changed");
            }
            RandomAccessFile out = new RandomAccessFile(part, "rw");
            InputStream in = conn.getInputStream();
            try {
                // Truncates anything past the resume point; after a 200 this empties the file so
                // the full body is not appended to stale bytes.
                out.setLength(resumed);
                out.seek(resumed);
                byte[] buf = new byte[256 * 1024];
                long done = resumed;
                int lastPercent = -1;
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    int percent = (length > 0) ? (int) Math.min(100, done * 100 / length) : -1;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        progress.onProgress(formatMb(done) + " of " + formatMb(length), percent);
                    }
                }
                // Java's HttpURLConnection ends a body cut short without an error. Failing here
                // keeps the part file, so the next call resumes it instead of checking a stub.
                if (conn.getContentLength() > 0 && done < length) {
                    throw new IOException("Download ended early at " + done + " of " + length
                            + " bytes");
                }
            } finally {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
                out.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    /** Opens a connection, following redirects, optionally asking for the rest of the file. */
    private static HttpURLConnection open(String url, long from) throws IOException {
        // MAX_REDIRECTS counts requests, not hops. Up to 4 redirects are followed and the fifth
        // answer must be final.
        for (int i = 0; i < MAX_REDIRECTS; i++) {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are followed by hand below.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("User-Agent", "UT99Quest");
            if (from > 0) {
                conn.setRequestProperty("Range", "bytes=" + from + "-");
            }
            // The response code is cached by the connection, so the caller's own getResponseCode
            // call does not send a second request.
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_MOVED_PERM
                    || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER
                    || code == 307 || code == 308) {
                String next = conn.getHeaderField("Location");
                conn.disconnect();
                if (next == null) {
                    throw new IOException("Redirect with no Location header");
                }
                url = next;
                continue;
            }
            return conn;
        }
        throw new IOException("Too many redirects fetching the 469 patch");
    }

    private static void verify(File part, Progress progress) throws IOException {
        progress.onProgress("Checking download", -1);
        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new IOException("SHA-256 unavailable", e);
        }
        InputStream in = new FileInputStream(part);
        try {
            byte[] buf = new byte[256 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                sha.update(buf, 0, n);
            }
        } finally {
            in.close();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : sha.digest()) {
            // %02x on a byte always gives two lowercase digits, even for negative values (-1
            // becomes "ff"). This matches the lowercase form of ASSET_SHA256.
            hex.append(String.format(Locale.US, "%02x", b));
        }
        if (!ASSET_SHA256.equals(hex.toString())) {
            throw new IOException("Downloaded 469 patch does not match its published checksum"
                    + " (expected " + ASSET_SHA256 + ", got " + hex + ")");
        }
        Log.i(TAG, "UT99QUEST_469_PATCH: checksum ok");
    }

    /**
     * Streams {@code zip} into {@code systemDir}, keeping only the wanted script packages and
     * the .int foreign-text files.
     *
     * @return how many script packages were installed.
     */
    private static int extract(File zip, File systemDir, Progress progress) throws IOException {
        progress.onProgress("Installing packages", 0);
        ZipInputStream zin = new ZipInputStream(
                new BufferedInputStream(new FileInputStream(zip), 256 * 1024));
        try {
            byte[] buf = new byte[256 * 1024];
            int packages = 0;
            for (ZipEntry entry; (entry = zin.getNextEntry()) != null;) {
                // Entries written with Windows separators are normalised before matching.
                String name = entry.getName().replace('\\', '/');
                File output = targetFor(name, systemDir);
                if (output == null) {
                    zin.closeEntry();
                    continue;
                }
                // If the old file cannot be deleted, the truncating stream below still replaces
                // its contents.
                if (output.exists() && !output.delete()) {
                    Log.w(TAG, "UT99QUEST_469_PATCH: could not remove " + output.getName()
                            + " before rewriting it; trying to overwrite in place");
                }
                FileOutputStream out = new FileOutputStream(output, false);
                try {
                    int n;
                    while ((n = zin.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    out.close();
                }
                zin.closeEntry();
                // Only wanted .u files get past targetFor, so this counts packages written. An
                // entry repeated in the archive is counted again. With 24 wanted packages, 12
                // written shows 50 percent.
                if (name.toLowerCase(Locale.US).endsWith(".u")) {
                    packages++;
                    progress.onProgress("Installing packages",
                            packages * 100 / WANTED_U.size());
                }
            }
            return packages;
        } finally {
            zin.close();
        }
    }

    /**
     * Maps a zip entry to its destination in {@code System/}, or {@code null} to skip it.
     *
     * <p>Deliberately narrow: only the wanted {@code *.u} under {@code System/} and
     * {@code *.int} under {@code SystemLocalized/int/} are ever written.
     */
    private static File targetFor(String name, File systemDir) {
        // Rejecting ".." anywhere keeps entries from escaping systemDir; directory entries have
        // nothing to write.
        if (name.contains("..") || name.endsWith("/")) {
            return null;
        }
        String lower = name.toLowerCase(Locale.US);
        int slash = lower.lastIndexOf('/');
        String base = (slash >= 0) ? lower.substring(slash + 1) : lower;
        if (lower.startsWith("system/") && WANTED_U.contains(base)) {
            // Matching is case-insensitive, but the file keeps the case used in the archive.
            return new File(systemDir, name.substring(slash + 1));
        }
        if (lower.startsWith("systemlocalized/int/") && base.endsWith(".int")) {
            return new File(systemDir, name.substring(slash + 1));
        }
        return null;
    }

    private static void writeMarker(File systemDir) throws IOException {
        // isInstalled checks only that this file exists; the release and checksum are written for
        // reference.
        FileOutputStream out = new FileOutputStream(new File(systemDir, MARKER), false);
        try {
            out.write(("OldUnreal " + RELEASE_TAG + "\n"
                    + "sha256 " + ASSET_SHA256 + "\n").getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    private static String formatMb(long bytes) {
        // ASSET_BYTES, 106,165,760 bytes, is about 101.25 MB and shows as "101 MB".
        return String.format(Locale.US, "%.0f MB", bytes / (1024.0 * 1024.0));
    }
}
