/*
 * Checks AudioCacheService through ServiceRunner under Robolectric. The runner starts services,
 * records the intents it started and the broadcasts it received, and runUntil polls a condition.
 * The tests cover binding and saving on destroy, deleting entries with each outcome, saving and
 * skipping unchanged saves, loading a file beside live entries, merging an old file, and the
 * controller methods. Each test starts with storage mounted and a fresh service.
 */
package com.pririvo.davidbisbal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;

import com.pririvo.davidbisbal.CacheItem.CacheStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Two keys with different last segments, used as separate entries.
     */
    private static final String SONG = "http://music.test/a/song.mp3";
    private static final String OTHER = "http://music.test/b/other.mp3";

    private ServiceRunner runner;
    private AudioCacheService service;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        runner = new ServiceRunner();
        service = runner.start(runner.action("START"));
    }

    /** A downloaded entry of the service's map whose file exists. */
    private File cached(String key, String name) throws Exception {
        // Placed in the app's private files folder, so it can be created without the external
        // cache folder.
        File file = new File(runner.app.getFilesDir(), name);
        assertTrue(file.createNewFile());
        // The path is set on the map directly, and the flag through the controller method.
        service.cacheMap.setFilePath(key, file.getPath());
        service.setDownloadFlag(key, true);
        return file;
    }

    private static String extra(Intent intent, String name) {
        return intent.getStringExtra("com.example.player.extra." + name);
    }

    @Test
    public void startBindAndDestroySavesPendingChanges() throws Exception {
        // The channel that the foreground notifications use must exist once the service has
        // started.
        assertNotNull(runner.app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
        @SuppressWarnings("unchecked")
        AudioCacheController controller = ((LocalBinder<AudioCacheService>) service.onBind(runner.action("START"))).getService();
        // Registered first, because AudioCacheSaver only saves a map registered under the file
        // name.
        AudioCacheService.registerCache("cache.json", new AudioCacheMap(null));
        service.setCurrentFile("cache.json", true);
        controller.setItemStatus(SONG, CacheStatus.QUEUED);

        // Stopping the service must hand the unsaved QUEUED change to AudioCacheSaver, the last
        // service started, which writes the file.
        runner.stop(AudioCacheService.class);
        runner.runUntil(() -> runner.app.getFileStreamPath("cache.json").length() > 0);
        assertEquals(AudioCacheSaver.class.getName(), runner.started.get(runner.started.size() - 1).getComponent().getClassName());
        assertEquals(CacheStatus.QUEUED, AudioCacheMap.load(runner.app, "cache.json").getItem(SONG).getStatus());
    }

    @Test
    public void deleteResetsTheEntryOrTellsWhyNot() throws Exception {
        File file = cached(SONG, "song.mp3");
        service = runner.start(runner.action("DELETE").putExtra("com.example.player.extra.FROM_URI", SONG));
        // Waits for the delete to complete off the main thread.
        runner.runUntil(() -> runner.last("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.isCached(SONG));
        assertEquals(CacheStatus.READY, service.getItem(SONG).getStatus());
        // DELETED carries the entry's URI and the path that was removed.
        assertEquals(SONG, extra(runner.last("DELETED"), "FROM_URI"));
        assertEquals(file.getPath(), extra(runner.last("DELETED"), "TO_PATH"));

        // A folder with a file in it can't be deleted as a file.
        File folder = cached(OTHER, "folder");
        // The file made by cached is replaced by a folder with content, so File.delete fails on
        // it.
        folder.delete();
        assertTrue(new File(folder, "inside").mkdirs());
        // True only means the delete was started. The failure arrives as ERROR with the path in
        // its message, and the entry stays cached.
        assertTrue(service.deleteCachedFile(OTHER));
        runner.runUntil(() -> runner.last("ERROR") != null);
        assertEquals(runner.app.getString(R.string.unable_to_delete_file, folder.getPath()), extra(runner.last("ERROR"), "ERROR_MESSAGE"));
        assertTrue(service.isCached(OTHER));

        // Already gone from disk: READY with no broadcast.
        cached(SONG, "gone.mp3").delete();
        // Broadcasts are counted first, so the check below can require exactly one new one, a
        // STATUS_CHANGE.
        int broadcasts = runner.received.size();
        assertTrue(service.deleteCachedFile(SONG));
        runner.runUntil(() -> true);
        assertEquals(CacheStatus.READY, service.getItem(SONG).getStatus());
        assertEquals(broadcasts + 1, runner.received.size());
        // Everything up to the last dot is stripped, leaving the bare action name.
        assertEquals("STATUS_CHANGE", runner.received.get(broadcasts).getAction().replaceAll(".*\\.", ""));

        // A key with no entry returns false; there is nothing to delete.
        assertFalse(service.deleteCachedFile("http://music.test/unknown.mp3"));

        // The service goes before the delete ends.
        File last = cached(SONG, "last.mp3");
        // The delete is started, and then the service is stopped right away.
        assertTrue(service.deleteCachedFile(SONG));
        runner.stop(AudioCacheService.class);
        // This is the test's second DELETED; the first came from the SONG delete above.
        runner.runUntil(() -> runner.count("DELETED") == 2);
        assertFalse(last.exists());
    }

    @Test
    public void saveCacheWritesTheEntriesUnlessUnchanged() throws Exception {
        cached(SONG, "song.mp3");
        service.setItemStatus(SONG, CacheStatus.DOWNLOADED);
        // Sent to the service, which starts AudioCacheSaver to write the file.
        runner.start(runner.action("SAVE_CACHE").putExtra("com.example.player.extra.FILENAME", "cache.json"));
        runner.runUntil(() -> runner.last("SAVED") != null);
        assertEquals("cache.json", extra(runner.last("SAVED"), "FILENAME"));
        AudioCacheMap saved = AudioCacheMap.load(runner.app, "cache.json");
        assertTrue(saved.isCached(SONG));
        assertEquals(service.getFilePath(SONG), saved.getFilePath(SONG));
        assertEquals(CacheStatus.DOWNLOADED, saved.getItem(SONG).getStatus());

        // With ONLY_IF_CHANGED and nothing changed since the save, only the SAVE_CACHE start
        // itself is recorded and no AudioCacheSaver is started.
        int starts = runner.started.size();
        runner.start(runner.action("SAVE_CACHE").putExtra("com.example.player.extra.FILENAME", "cache.json")
                .putExtra("com.example.player.extra.ONLY_IF_CHANGED", true));
        assertEquals(starts + 1, runner.started.size());
    }

    @Test
    public void setCurrentFileLoadsItBesideNewEntries() throws Exception {
        // Written directly through AudioCacheMap, so the file exists before the service is pointed
        // at it.
        AudioCacheMap file = new AudioCacheMap(null);
        file.setFilePath(SONG, "/music/song.mp3");
        file.setDownloaded(SONG, true);
        file.save(runner.app, "cache.json");

        service.setCurrentFile("cache.json", false);
        // Set before LOADED arrives. The checks below show it survives the load next to the entry
        // from the file.
        service.setItemStatus(OTHER, CacheStatus.QUEUED);
        runner.runUntil(() -> runner.last("LOADED") != null);
        assertTrue(service.isCached(SONG));
        assertEquals("/music/song.mp3", service.getFilePath(SONG));
        assertEquals(CacheStatus.QUEUED, service.getItem(OTHER).getStatus());
        // Afterwards, the service's map is the one registered under the file name.
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("cache.json"));

        // The test expects an ERROR broadcast for a file that does not exist.
        runner.start(runner.action("LOAD_CACHE").putExtra("com.example.player.extra.FILENAME", "missing.json"));
        runner.runUntil(() -> runner.last("ERROR") != null);
    }

    @Test
    public void mergeAndDeleteTakesInAnOldFile() throws Exception {
        // The old map points SONG at this file and OTHER at a path that never exists.
        File oldCopy = new File(runner.app.getFilesDir(), "old-song.mp3");
        assertTrue(oldCopy.createNewFile());
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilePath(SONG, oldCopy.getPath());
        old.setDownloaded(SONG, true);
        old.setFilePath(OTHER, "/music/other.mp3");
        old.setDownloaded(OTHER, true);
        old.save(runner.app, "old.json");
        AudioCacheService.registerCache("cache.json", new AudioCacheMap(null));
        service.setCurrentFile("cache.json", true);
        // The live SONG entry now points at a different file, so the merge must keep the live path
        // and delete oldCopy.
        File song = cached(SONG, "song.mp3");

        // The loader is started directly with MERGE_AND_DELETE, which its broadcast passes on to
        // the service.
        runner.app.startService(new Intent(runner.app, AudioCacheLoader.class)
                .putExtra("com.example.player.extra.FILENAME", "old.json")
                .putExtra("com.example.player.extra.MERGE_AND_DELETE", true));
        // Waits for LOADED and for old.json itself to be removed.
        runner.runUntil(() -> runner.last("LOADED") != null && !runner.app.getFileStreamPath("old.json").exists());
        assertEquals(song.getPath(), service.getFilePath(SONG));
        // OTHER, which only the old file held, is taken in, and the old name is no longer
        // registered.
        assertTrue(service.isCached(OTHER));
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("cache.json"));
        assertNull(AudioCacheService.getCacheMap("old.json"));
        // A file of that name is not loaded again.
        old.save(runner.app, "old.json");
        // The name stays refused even though the file exists again.
        runner.start(runner.action("LOAD_CACHE").putExtra("com.example.player.extra.FILENAME", "old.json"));
        runner.runUntil(() -> runner.last("ERROR") != null);
        // The replaced entry's file is deleted and reported.
        assertFalse(oldCopy.exists());
        // DELETED names the removed path and the key that it belonged to.
        assertEquals(oldCopy.getPath(), extra(runner.last("DELETED"), "TO_PATH"));
        assertEquals(SONG, extra(runner.last("DELETED"), "FROM_URI"));
    }

    @Test
    public void controllerReadsEntriesAndReportsStatusChanges() throws Exception {
        // The service is its own controller, so the interface is exercised without binding.
        AudioCacheController controller = service;
        File file = cached(SONG, "song.mp3");
        controller.setProgress2(SONG, 40);
        assertTrue(controller.hasEntry(SONG));
        assertTrue(controller.isCached(SONG));
        assertEquals(file.getPath(), controller.getFilePath(SONG));
        assertEquals(40, controller.getItem(SONG).getProgress());
        // An unknown key reads as empty, with no path and READY, and checking it does not add an
        // entry.
        assertFalse(controller.hasEntry(OTHER));
        assertFalse(controller.isCached(OTHER));
        assertEquals("", controller.getFilePath(OTHER));
        assertEquals(CacheStatus.READY, controller.getItem(OTHER).getStatus());
        // Clearing the flag alone makes isCached false, even though the path is still set.
        controller.setDownloadFlag(SONG, false);
        assertFalse(controller.isCached(SONG));

        List<String> heard = new ArrayList<>();
        // Records the key and status that the listener receives.
        controller.setStatusListener((fileName, status) -> heard.add(fileName + " " + status));
        controller.setItemStatus(SONG, CacheStatus.ERROR);
        // One change is both broadcast as STATUS_CHANGE with FILE and STATUS and passed to the
        // listener exactly once.
        runner.runUntil(() -> runner.last("STATUS_CHANGE") != null);
        assertEquals("ERROR", extra(runner.last("STATUS_CHANGE"), "STATUS"));
        assertEquals(SONG, extra(runner.last("STATUS_CHANGE"), "FILE"));
        assertEquals(List.of(SONG + " ERROR"), heard);
    }
}
