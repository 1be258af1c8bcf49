/*
 * Robolectric tests that drive AudioCacheService through onStartCommand, its binder, its setters
 * and local broadcasts. The worker services it starts do not run on their own here. Each test runs
 * the next started one through Broadcasts.runNextStartedService, then waits for the resulting
 * broadcast with Broadcasts.await. Registered caches are reached through static methods of
 * AudioCacheService, so they are shared across service instances and tests. That is why each test
 * uses its own filename and one clears a registration first.
 */
package com.evretec.buzzer.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Common prefix of every extra key the services read and write.
     */
    private static final String EXTRA = "com.evretec.buzzer.sounds.extra.";
    /**
     * Serves only as a cache key here.
     */
    private static final String KEY = "http://127.0.0.1/sounds/buzzer.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;
    private AudioCacheService service;

    @Before
    public void setUp() {
        // Collects the service's broadcasts of these actions so tests can wait for them.
        broadcasts = new Broadcasts(AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_SAVED,
                AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_ERROR,
                AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DELETED);
        // create() runs onCreate, so the service is set up as the platform would leave it.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /**
     * Runs a whole save. The received list is cleared afterwards so a later await cannot match
     * this save's SAVED broadcast.
     */
    private void saveCache(String filename) throws Exception {
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(EXTRA + "FILENAME", filename), 0, 1);
        Broadcasts.runNextStartedService(AudioCacheSaver.class);
        broadcasts.await(AudioCacheService.BROADCAST_SAVED);
        broadcasts.received.clear();
    }

    @Test
    public void boundClientWorksOnTheCurrentCache() throws Exception {
        @SuppressWarnings("unchecked")
        LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) service.onBind(new Intent());
        AudioCacheService bound = binder.getService();
        assertSame(service, bound);

        bound.setItemStatus(KEY, CacheItem.State.QUEUED);
        // STATUS_CHANGE carries the key as FILE and the state's name as STATUS.
        Intent change = broadcasts.await(AudioCacheService.BROADCAST_STATUS_CHANGE);
        assertEquals(KEY, change.getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));

        bound.setItemSize(KEY, 10);
        bound.setItemKeep(KEY, true);
        // The combined call overrides the size set just before, 10 becoming 20.
        bound.setItemStatusWithSize(KEY, 20, CacheItem.State.DOWNLOADING);
        CacheItem item = bound.getItem(KEY);
        assertEquals(20, item.size);
        assertTrue(item.keep);
        assertEquals(CacheItem.State.DOWNLOADING, item.state);
        assertTrue(bound.isItemLoaded(KEY));
        assertFalse(bound.isItemLoaded(KEY + "2"));
        // Kept but with path still "", so isCached is false.
        assertFalse("no file yet", bound.isCached(KEY));
        assertEquals("", bound.getItemPath(KEY));
        assertEquals("", bound.getItemFileName(KEY));
        assertTrue(bound.getCacheDirectory().length() > 0);
    }

    @Test
    public void savesTheCacheWhenAskedAndOnlyIfChanged() throws Exception {
        service.setItemStatusWithSize(KEY, 42, CacheItem.State.DOWNLOADED);
        saveCache("saved.cache");
        assertTrue(app.getFileStreamPath("saved.cache").exists());

        // With ONLY_IF_CHANGED, a save request starts a saver only when the cache has unsaved
        // changes.
        Intent onlyIfChanged = new Intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(EXTRA + "FILENAME", "saved.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        service.onStartCommand(onlyIfChanged, 0, 2);
        assertNull("nothing changed", shadowOf(app).getNextStartedService());

        Thread.sleep(5);
        // The cache is changed and a save requested, then changed again before the saver runs. The
        // test expects that later change to still count as unsaved after the save completes.
        service.setItemStatus(KEY, CacheItem.State.READY);
        service.onStartCommand(onlyIfChanged, 0, 3);
        Thread.sleep(5);
        service.setItemStatus(KEY, CacheItem.State.DOWNLOADED);
        Broadcasts.runNextStartedService(AudioCacheSaver.class);
        assertEquals("saved.cache", broadcasts.await(AudioCacheService.BROADCAST_SAVED).getStringExtra(EXTRA + "FILENAME"));
        service.onStartCommand(onlyIfChanged, 0, 4);
        assertNotNull("changed while the save ran", shadowOf(app).getNextStartedService());
    }

    @Test
    public void selectsAndLoadsACacheFile() throws Exception {
        service.setItemStatusWithSize(KEY, 42, CacheItem.State.DOWNLOADED);
        saveCache("load.cache");
        // Clears the registration so the new service instance has to read the file from disk.
        AudioCacheService.putCache("load.cache", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();

        fresh.selectCache("load.cache", false);
        // selectCache only starts the loader, so the key is absent until it runs.
        assertFalse(fresh.isItemLoaded(KEY));
        Broadcasts.runNextStartedService(AudioCacheLoader.class);
        assertEquals("load.cache", broadcasts.await(AudioCacheService.BROADCAST_LOADED).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(42, fresh.getItem(KEY).size);
        assertEquals(CacheItem.State.DOWNLOADED, fresh.getItem(KEY).state);

        broadcasts.received.clear();
        // No FILENAME extra: the request is expected to reload the currently selected file.
        fresh.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE), 0, 1);
        Broadcasts.runNextStartedService(AudioCacheLoader.class);
        broadcasts.await(AudioCacheService.BROADCAST_LOADED);

        fresh.selectCache("missing.cache", false);
        Broadcasts.runNextStartedService(AudioCacheLoader.class);
        // The loader's FILE_NOT_FOUND is expected to reach listeners as the service's ERROR, and
        // the selected cache to lack the key.
        broadcasts.await(AudioCacheService.BROADCAST_ERROR);
        assertFalse(fresh.isItemLoaded(KEY));
    }

    @Test
    public void mergesAnotherCacheFileAndDeletesIt() throws Exception {
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        other.setSizeAndStatus(KEY + "2", 7, CacheItem.State.DOWNLOADED);
        other.write(app, "other.cache");
        service.setItemSize(KEY, 42);

        // Starts the loader directly with MERGE_AND_DELETE so that the service merges the other
        // file into its current cache.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        Broadcasts.runNextStartedService(AudioCacheLoader.class);

        assertEquals("other.cache", broadcasts.await(AudioCacheService.BROADCAST_LOADED).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(7, service.getItem(KEY + "2").size);
        assertEquals(42, service.getItem(KEY).size);
        // The file is deleted asynchronously. The main looper is idled up to 500 times, 10 ms
        // apart (about 5 seconds), until it is gone.
        for (int i = 0; i < 500 && app.getFileStreamPath("other.cache").exists(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(app.getFileStreamPath("other.cache").exists());
        assertNull(AudioCacheService.getCache("other.cache"));
    }

    @Test
    public void recordsADownloadOfAnotherCacheFile() throws Exception {
        // An empty file that is not registered, so the updater has to read it from disk.
        new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null).write(app, "earlier.cache");
        Intent downloaded = new Intent("com.evretec.buzzer.sounds.FileDownloader.broadcast.DOWNLOADED")
                .putExtra(EXTRA + "FROM_URI", KEY).putExtra(EXTRA + "TO_PATH", "/sdcard/buzzer.mp3")
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "earlier.cache");
        // Stands for FileDownloader's DOWNLOADED broadcast for a different cache file; idling the
        // main looper delivers it.
        service.broadcastManager.sendBroadcast(downloaded);
        shadowOf(Looper.getMainLooper()).idle();

        Broadcasts.runNextStartedService(AudioCacheUpdater.class);

        assertEquals("/sdcard/buzzer.mp3",
                broadcasts.await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(EXTRA + "TO_PATH"));
        AudioCacheMap earlier = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        earlier.read(app, "earlier.cache");
        // The updater sets a path and keep true, which together make isCached true.
        assertTrue(earlier.isCached(KEY));
        assertEquals(CacheItem.State.DOWNLOADED, earlier.getItem(KEY).state);
        assertFalse("not the current cache's", service.isItemLoaded(KEY));
    }

    @Test
    public void evictsTheLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
        File file = new File(service.getCacheDirectory(), "oldest.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // Goes straight to the map, since the setPath call shown is the map's.
        service.cache.setPath(KEY, file.getPath());
        service.setItemKeep(KEY, true);

        // KEY was touched last before this loop, then default-size new keys follow. e.g. with size
        // N, the last one makes N+1 entries, so KEY, now least recent, is evicted and its file
        // deleted.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemSize(KEY + i, i);
        }

        // The eviction broadcast carries the evicted key as FROM_URI.
        assertEquals(KEY, broadcasts.await(AudioCacheService.BROADCAST_DELETED).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isItemLoaded(KEY));
        // The next oldest entry survives, since only one entry over the cap is dropped.
        assertTrue(service.isItemLoaded(KEY + 0));
    }
}
