/*
 * Robolectric tests of AudioCacheService downloads against a real HTTP server on the loopback
 * address. setUp starts a server whose handler sends AUDIO as audio/mpeg for paths ending in .mp3
 * and an HTML page otherwise, with status 404 for paths starting with /missing. It registers a
 * Broadcasts listener for the five cache broadcasts before creating the service. Each test asks
 * the service for an item, runs the FileDownloader service that was started by hand, then waits on
 * broadcasts and checks the cached file, item state and foreground notification.
 */
package com.evretec.buzzer.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Prefix of the extra keys the service reads and sends; tests append names such as FROM_URI,
     * TO_PATH and ERROR_MESSAGE.
     */
    private static final String EXTRA = "com.evretec.buzzer.sounds.extra.";
    /**
     * Only the bytes matter: the server sends them for every .mp3 path and the first test compares
     * the cached file with them.
     */
    private static final byte[] AUDIO = "ID3 not really an mp3".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    private Broadcasts broadcasts;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back into base; a backlog of 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".mp3") ? AUDIO : "<html>Not audio</html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            // The status depends only on the path prefix, so /missing.mp3 gets the audio body and
            // type but with 404.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        broadcasts = new Broadcasts(AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_ERROR,
                AudioCacheService.BROADCAST_DELETED);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * For tests that need an item already cached: asserts downloadItem returns true, runs the
     * FileDownloader it started, and returns the cached file's path from the DOWNLOADED broadcast.
     */
    private String download(String key) throws Exception {
        assertTrue(service.downloadItem(key));
        Broadcasts.runNextStartedService(FileDownloader.class);
        return broadcasts.await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(EXTRA + "TO_PATH");
    }

    @Test
    public void downloadsIntoTheCacheAndPlays() throws Exception {
        // Passed as AUTOPLAY_INTENT; its action "play" is what the last assertion finds first
        // among the application's sent broadcasts.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(EXTRA + "FROM_URI", base + "buzzer.mp3")
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 1);
        // The service holds a foreground notification while downloading and has dropped it by the
        // time DOWNLOADED arrives, as checked below.
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);
        Broadcasts.runNextStartedService(FileDownloader.class);

        broadcasts.await(AudioCacheService.BROADCAST_DOWNLOADING);
        String path = broadcasts.await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(EXTRA + "TO_PATH");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals("buzzer.mp3", service.getItemFileName(base + "buzzer.mp3"));
        assertTrue(service.isCached(base + "buzzer.mp3"));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void cachedItemIsNotDownloadedAgain() throws Exception {
        String path = download(base + "buzzer.mp3");

        // A second request for a cached item still returns true, but it answers with
        // ALREADY_IN_CACHE and the same path and starts no service.
        assertTrue(service.downloadItem(base + "buzzer.mp3"));

        assertEquals(path, broadcasts.await(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void failedDownloadsReportTheirMessage() throws Exception {
        service.downloadItem(base + "missing.mp3");
        Broadcasts.runNextStartedService(FileDownloader.class);
        String notFound = broadcasts.await(AudioCacheService.BROADCAST_ERROR).getStringExtra(EXTRA + "ERROR_MESSAGE");
        assertTrue(notFound, notFound.contains("404"));
        assertEquals(CacheItem.State.ERROR, service.getItem(base + "missing.mp3").state);

        // Cleared so that await cannot return the 404 error when waiting for the second request's
        // error.
        broadcasts.received.clear();
        service.downloadItem(base + "page.html");
        Broadcasts.runNextStartedService(FileDownloader.class);
        Intent error = broadcasts.await(AudioCacheService.BROADCAST_ERROR);
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(base + "page.html", error.getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.State.ERROR, service.getItem(base + "page.html").state);
        assertFalse(service.isCached(base + "page.html"));
    }

    @Test
    public void deletesACachedItem() throws Exception {
        String path = download(base + "buzzer.mp3");

        service.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(EXTRA + "FROM_URI", base + "buzzer.mp3"), 0, 2);

        assertEquals(path, broadcasts.await(AudioCacheService.BROADCAST_DELETED).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        // After deletion the item stays known in READY state, yet isCached is false and a second
        // delete returns false.
        assertEquals(CacheItem.State.READY, service.getItem(base + "buzzer.mp3").state);
        assertFalse(service.isCached(base + "buzzer.mp3"));
        assertFalse(service.deleteItem(base + "buzzer.mp3"));
    }
}
