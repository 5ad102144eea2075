/*
 * Runs real HTTP downloads against an in-process server on a free local port. A latch lets a test
 * hold the download halfway and look at the progress notification and entry status. The tests
 * cover a full download with autoplay and cache file update, cases that start no download, HTTP
 * and content-type failures, cancelling by stopping the downloader, and numbering of taken file
 * names.
 */
package com.pririvo.davidbisbal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.pririvo.davidbisbal.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Downloads against an HTTP server on 127.0.0.1. It serves song.mp3 only to clients that accept
 * audio, and holds back its second half until let go.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * 20000 bytes, filled in setUp with the low 8 bits of each index, so a misplaced chunk shows
     * up in the byte comparison.
     */
    private static final byte[] AUDIO = new byte[20000];

    /**
     * Counted down by a test or by tearDown. The handler waits on it for at most 10 seconds before
     * sending the second half.
     */
    private final CountDownLatch secondHalf = new CountDownLatch(1);
    private HttpServer server;
    private ServiceRunner runner;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        for(int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            if(!"audio/*".equals(exchange.getRequestHeaders().getFirst("Accept"))) {
                exchange.sendResponseHeaders(406, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Content-Length is the full 20000, which becomes TOTAL_BYTES and the notification's
            // maximum.
            exchange.sendResponseHeaders(200, AUDIO.length);
            OutputStream out = exchange.getResponseBody();
            // Sends 10000 bytes and flushes them, then waits, so the test sees the download
            // halfway.
            out.write(AUDIO, 0, AUDIO.length / 2);
            out.flush();
            try {
                secondHalf.await(10, TimeUnit.SECONDS);
            } catch(InterruptedException e) {
                // Restores the interrupt flag and goes on to send the rest.
                Thread.currentThread().interrupt();
            }
            out.write(AUDIO, AUDIO.length / 2, AUDIO.length / 2);
            exchange.close();
        });
        // HTML under an audio-looking name, for the refused-type check.
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("page".getBytes());
            exchange.close();
        });
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        runner = new ServiceRunner();
        service = runner.start(runner.action("START"));
    }

    @After
    public void tearDown() {
        // Releases a handler that is still waiting, so its thread does not sleep out the 10
        // seconds.
        secondHalf.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Notification progressNotification() {
        // The download progress notification, looked up by its id; null until one is posted.
        return shadowOf(runner.app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
    }

    /**
     * Counts the starts of one service class among all the intents the runner recorded.
     */
    private int started(Class<?> type) {
        int count = 0;
        for(Intent intent : runner.started) {
            if(intent.getComponent().getClassName().equals(type.getName())) count++;
        }
        return count;
    }

    @Test
    public void downloadFillsTheCacheAndItsFile() throws Exception {
        AudioCacheService.registerCache("cache.json", new AudioCacheMap(null));
        service.setCurrentFile("cache.json", true);
        String song = url("/song.mp3");
        // Its broadcast is the proof that autoplay ran after the download.
        PendingIntent play = PendingIntent.getBroadcast(runner.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        runner.start(runner.action("DOWNLOAD").putExtra("com.example.player.extra.FROM_URI", song)
                .putExtra("com.example.player.extra.AUTOPLAY", true)
                .putExtra("com.example.player.extra.AUTOPLAY_INTENT", play));

        // Progress above zero means the first half has arrived and the server is now holding back
        // the rest.
        runner.runUntil(() -> progressNotification() != null && shadowOf(progressNotification()).getProgress() > 0);
        // The maximum comes from the 20000-byte Content-Length.
        assertEquals(AUDIO.length, shadowOf(progressNotification()).getMax());
        assertEquals(CacheStatus.DOWNLOADING, service.getItem(song).getStatus());
        assertEquals(song, runner.last("DOWNLOADING").getStringExtra("com.example.player.extra.FROM_URI"));
        // Lets the server send the second half.
        secondHalf.countDown();

        // DOWNLOADED comes once from the downloader and again with the updater's SAVED.
        runner.runUntil(() -> runner.count("DOWNLOADED") == 2 && runner.last("SAVED") != null);
        String path = service.getFilePath(song);
        assertEquals(path, runner.last("DOWNLOADED").getStringExtra("com.example.player.extra.TO_PATH"));
        // The file holds every byte in order.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(song));
        assertEquals(CacheStatus.DOWNLOADED, service.getItem(song).getStatus());
        // The file on disk holds the entry as well, written by AudioCacheUpdater.
        assertTrue(AudioCacheMap.load(runner.app, "cache.json").isCached(song));
        assertEquals(path, AudioCacheMap.load(runner.app, "cache.json").getFilePath(song));
        assertEquals("play", shadowOf(runner.app).getBroadcastIntents().get(0).getAction());
        // Exactly one updater and one saver run for the single download.
        assertEquals(1, started(AudioCacheUpdater.class));
        assertEquals(1, started(AudioCacheSaver.class));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedPendingOrStoragelessDownloadsStartNothing() throws Exception {
        // A cached entry whose file exists.
        File file = new File(runner.app.getFilesDir(), "song.mp3");
        assertTrue(file.createNewFile());
        service.cacheMap.setFilePath(url("/song.mp3"), file.getPath());
        service.setDownloadFlag(url("/song.mp3"), true);
        // Queueing a cached URI returns true but starts no download. ALREADY_IN_CACHE carries the
        // existing path, and the foreground is stopped.
        assertTrue(service.queueDownload(url("/song.mp3")));
        runner.runUntil(() -> runner.last("ALREADY_IN_CACHE") != null);
        assertEquals(file.getPath(), runner.last("ALREADY_IN_CACHE").getStringExtra("com.example.player.extra.TO_PATH"));
        assertEquals(0, started(FileDownloader.class));
        assertTrue(shadowOf(service).isForegroundStopped());

        // The same URI queued twice starts only one FileDownloader.
        assertTrue(service.queueDownload(url("/page.mp3")));
        assertTrue(service.queueDownload(url("/page.mp3")));
        runner.handOn();
        assertEquals(1, started(FileDownloader.class));

        // With storage removed, queueDownload refuses at once.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(service.queueDownload(url("/other.mp3")));
    }

    @Test
    public void failedDownloadsLeaveAnErrorAndNoFile() throws Exception {
        // No context serves /missing.mp3, so the server answers 404.
        String missing = url("/missing.mp3");
        String page = url("/page.mp3");
        service.queueDownload(missing);
        service.queueDownload(page);
        // Both fail: one on the status code and one on the text/html type.
        runner.runUntil(() -> runner.count("ERROR") == 2);
        for(String uri : new String[] {missing, page}) {
            assertEquals(CacheStatus.ERROR, service.getItem(uri).getStatus());
            // The path that each entry was given is not left on disk.
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
        // The content-type ERROR arrives last, and its message names the refused type.
        assertTrue(runner.last("ERROR").getStringExtra("com.example.player.extra.ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void stoppingTheDownloaderCancels() throws Exception {
        String song = url("/song.mp3");
        service.queueDownload(song);
        // Waits until the first half is in and the download is held open.
        runner.runUntil(() -> progressNotification() != null && shadowOf(progressNotification()).getProgress() > 0);
        // A download of an entry that another part of the app begins and ends meanwhile.
        String other = url("/other.mp3");
        // An entry for the broadcasts below to name.
        service.setItemStatus(other, CacheStatus.READY);
        // Fake downloader broadcasts for OTHER, a download that begins and ends while song is
        // still running.
        for(String action : new String[] {"DOWNLOADING", "DOWNLOADED"}) {
            LocalBroadcastManager.getInstance(runner.app).sendBroadcast(new Intent("com.example.player.FileDownloader.broadcast." + action)
                    .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.example.player.extra.FROM_URI", other));
        }
        runner.runUntil(() -> runner.last("DOWNLOADED") != null);
        // The foreground must stay on, because song is still downloading.
        assertFalse(shadowOf(service).isForegroundStopped());
        // Sets the downloader's stop flag. Releasing the second half then lets the read loop see
        // the flag and end as CANCELLED.
        runner.stop(FileDownloader.class);
        secondHalf.countDown();
        runner.runUntil(() -> service.getItem(song).getStatus() == CacheStatus.CANCELLED);
        // The partial file is removed.
        assertFalse(new File(service.getFilePath(song)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void createFilePathNumbersTakenNames() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        // The folder must exist for the files below to be created in it.
        new File(map.getDirectory()).mkdirs();
        // Only the last path segment counts, so URIs on different hosts compete for the same name.
        assertEquals(new File(map.getDirectory(), "song.mp3").getPath(), map.createFilePath("http://a.test/x/song.mp3"));
        assertTrue(new File(map.getDirectory(), "song.mp3").createNewFile());
        assertEquals(new File(map.getDirectory(), "song-1.mp3").getPath(), map.createFilePath("http://b.test/song.mp3"));
        assertTrue(new File(map.getDirectory(), "song-1.mp3").createNewFile());
        assertEquals(new File(map.getDirectory(), "song-2.mp3").getPath(), map.createFilePath("http://b.test/song.mp3"));
    }
}
