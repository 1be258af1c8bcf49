/*
 * Keeps the live audio cache map for the current cache file, starts the loader, saver, downloader
 * and updater services with intents, and reacts to their local broadcasts through four inner
 * receivers that update item status, the set of pending downloads and the foreground notification.
 * Cache maps are registered by file name in a static, process-wide map, and saveCacheFile
 * registers a map under its name before starting the saver. download() raises the foreground
 * notification and raises activeDownloadCount; a terminal downloader or updater event for a
 * pending key lowers it, and at zero the cache is saved if changed and the notification removed.
 * Each save and each load tracks one pending file name, and replies for other names are ignored.
 * Every outcome is passed on as a LocalBroadcastManager broadcast using the BROADCAST_ constants.
 */
package com.evretec.buzzer.sounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
 *  Service that loads and saves the audio cache, starts downloaders for the audio files
 *   and deletes cached files.
 */

public class AudioCacheService extends Service implements CacheStatusListener
{
    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that finished under a cache file other than the current one. For keys still pending here it
     * does the same release steps as the downloader's terminal events.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Only a nonempty KEY is acted on in each branch; a missing or empty key leaves every
            // field unchanged.
            if ("com.evretec.buzzer.sounds.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.evretec.buzzer.sounds.extra.KEY");
                if ((key != null) && (key.length() > 0))
                {
                    String path = intent.getStringExtra("com.evretec.buzzer.sounds.extra.PATH");

                    // Autoplay runs before the bookkeeping, and a PendingIntent that was cancelled
                    // is ignored, so a failed send never stops the release of the pending slot.
                    boolean autoplay = intent.getBooleanExtra("com.evretec.buzzer.sounds.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent pintent = intent.getParcelableExtra("com.evretec.buzzer.sounds.extra.AUTOPLAY_INTENT");
                        if (pintent != null)
                        {
                            try
                            {
                                pintent.send();
                            }
                            catch (PendingIntent.CanceledException ignored)
                            {
                            }
                        }
                    }

                    // Only a pending key was counted by showForeground, so only then is the
                    // counter lowered. A key that is not pending still gets a DOWNLOADED broadcast
                    // so listeners learn where the file is.
                    if (isPending(key))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);
                            // The set is dropped to null once empty; isPending and addPendingUrl
                            // both handle a null set.
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        // The counter is clamped at zero, and at zero the cache is saved if dirty
                        // and the notification removed. Example: two started downloads give 2; the
                        // first reply gives 1 and nothing stops; the second gives 0 and
                        // stopForeground(true) runs.
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.evretec.buzzer.sounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.evretec.buzzer.sounds.extra.KEY");
                if ((key != null) && (key.length() > 0))
                {
                    // CANCELLED only releases the pending slot and the counter; no broadcast is
                    // sent from this branch.
                    if (isPending(key))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloadCount;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.evretec.buzzer.sounds.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.evretec.buzzer.sounds.extra.KEY");
                if ((key != null) && (key.length() > 0))
                {
                    // ERROR is handled exactly like CANCELLED here: no broadcast, only the pending
                    // slot and the counter are released.
                    if (isPending(key))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloadCount;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives FileDownloader events. usingNow is true when the download was started for the cache
     * file that is current now; events for other files are still handled when the live cache has
     * the key loaded, and a finished download for another file is also handed to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.evretec.buzzer.sounds.extra.AUDIO_CACHE_FILENAME");
            // A null AUDIO_CACHE_FILENAME extra makes usingNow false, so such events depend on
            // cache.isLoaded alone.
            boolean usingNow = ((filename != null) && filename.equals(currentFilename));

            if ("com.evretec.buzzer.sounds.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("com.evretec.buzzer.sounds.extra.FROM_URI");
                // A DOWNLOADING event marks the item and records the key as pending even if this
                // service did not start the download; adding a key already in the set has no
                // effect.
                if ((key != null) && (key.length() > 0) && (usingNow || cache.isLoaded(key)))
                {
                    String path = intent.getStringExtra("com.evretec.buzzer.sounds.extra.TO_PATH");

                    cache.setStatus(key, CacheItem.State.DOWNLOADING);
                    addPendingUrl(key);

                    broadcastDownloading(key, path);
                }
            }
            // This test is a plain if rather than else if, so a DOWNLOADING event also passes
            // through the tests below, none of which match its action.
            if ("com.evretec.buzzer.sounds.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra("com.evretec.buzzer.sounds.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (usingNow || cache.isLoaded(key)))
                {
                    String path = intent.getStringExtra("com.evretec.buzzer.sounds.extra.TO_PATH");

                    // keep is set true before the DOWNLOADED status is applied; deleteItem does
                    // the reverse, clearing keep and returning the item to READY.
                    cache.setKeep(key, true);
                    cache.setStatus(key, CacheItem.State.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.evretec.buzzer.sounds.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent pintent = intent.getParcelableExtra("com.evretec.buzzer.sounds.extra.AUTOPLAY_INTENT");
                        if (pintent != null)
                        {
                            try
                            {
                                pintent.send();
                            }
                            catch (PendingIntent.CanceledException ignored)
                            {
                            }
                        }
                    }

                    // Whether to lower the counter is decided before the key leaves pendingUrls,
                    // since isPending would return false once it is removed.
                    boolean releaseWakeLockAndStopForeground = usingNow || isPending(key);
                    if (pendingUrls != null)
                    {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                        {
                            pendingUrls = null;
                        }
                    }

                    // The DOWNLOADED broadcast goes out before the counter is lowered, so
                    // listeners hear of the file before any save that the zero count triggers.
                    broadcastDownloaded(key, path);

                    if (releaseWakeLockAndStopForeground)
                    {
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // When the download belonged to another cache file, AudioCacheUpdater is asked
                // with action SET_DOWNLOADED to record it for that file. If the live cache also
                // has the key loaded, both the block above and this hand-off run.
                if (!usingNow)
                {
                    String path = intent.getStringExtra("com.evretec.buzzer.sounds.extra.TO_PATH");
                    // All three values must be nonempty; otherwise the event is dropped for the
                    // other file.
                    if ((filename != null) && !filename.isEmpty() && (key != null) && !key.isEmpty() && (path != null) && !path.isEmpty())
                    {
                        Intent updaterIntent = new Intent("com.evretec.buzzer.sounds.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                        {
                            // The original extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                            // copied first, then KEY and PATH are added and AUDIO_CACHE_FILENAME
                            // is written again with the same value.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.evretec.buzzer.sounds.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.evretec.buzzer.sounds.extra.KEY", key);
                        updaterIntent.putExtra("com.evretec.buzzer.sounds.extra.PATH", path);

                        // The updater's SAVED, CANCELLED or ERROR reply comes back through
                        // AudioCacheUpdaterReceiver.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            else if ("com.evretec.buzzer.sounds.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra("com.evretec.buzzer.sounds.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (usingNow || cache.isLoaded(key)))
                {
                    // Both counts default to 0 when the extras are missing; they are narrowed to
                    // int for setProgress, which keeps only their low 32 bits.
                    long progress = intent.getLongExtra("com.evretec.buzzer.sounds.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.evretec.buzzer.sounds.extra.TOTAL_BYTES", 0);

                    String filePart = "";
                    String path = intent.getStringExtra("com.evretec.buzzer.sounds.extra.TO_PATH");
                    if (path != null)
                    {
                        filePart = path;
                        // The shown text is the last path segment. A forward slash is looked for
                        // first and a backslash only when there is none, so "/sdcard/cache/a.mp3"
                        // shows "a.mp3" and a name with no separator is shown whole.
                        int sep = filePart.lastIndexOf('/');
                        if (sep < 0)
                        {
                            sep = filePart.lastIndexOf('\\');
                        }
                        if (sep >= 0)
                        {
                            filePart = filePart.substring(sep + 1);
                        }
                    }

                    // The builder is shared, so the text set here stays on it until the next
                    // setContentText; download() resets it to empty before raising the
                    // notification.
                    Notification notification = getNotificationBuilder().setContentText(filePart)
                                                                        .setProgress((int)total, (int)progress, false)
                                                                        .build();
                    // Posting under the id used by startForeground replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.evretec.buzzer.sounds.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.evretec.buzzer.sounds.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (usingNow || cache.isLoaded(key)))
                {
                    // CANCELLED marks the item, then releases the pending slot and the counter by
                    // the same rule as DOWNLOADED, without a DOWNLOADED broadcast.
                    cache.setStatus(key, CacheItem.State.CANCELLED);

                    boolean releaseWakeLockAndStopForeground = (usingNow || isPending(key));
                    if (pendingUrls != null)
                    {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                        {
                            pendingUrls = null;
                        }
                    }

                    if (releaseWakeLockAndStopForeground)
                    {
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.evretec.buzzer.sounds.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.evretec.buzzer.sounds.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (usingNow || cache.isLoaded(key)))
                {
                    // The ERROR status is set first, so its STATUS_CHANGE broadcast (through
                    // statusListener) comes before the error broadcast.
                    cache.setStatus(key, CacheItem.State.ERROR);

                    String errorMessage = intent.getStringExtra("com.evretec.buzzer.sounds.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                    {
                        // A nonempty message from the downloader is passed on in ERROR_MESSAGE,
                        // with the key in FILE. Without one, broadcastError sends an empty FILE.
                        broadcastErrorMessage(key, errorMessage);
                    }
                    else
                    {
                        broadcastError();
                    }

                    // As for CANCELLED, the decision is taken before the key is removed so
                    // isPending still reflects the download.
                    boolean releaseWakeLockAndStopForeground = (usingNow || isPending(key));
                    if (pendingUrls != null)
                    {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                        {
                            pendingUrls = null;
                        }
                    }

                    if (releaseWakeLockAndStopForeground)
                    {
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. A plain LOADED counts only for the current file name,
     * while CANCELLED, FILE_NOT_FOUND and ERROR count only for pendingLoadFilename.
     * MERGE_AND_DELETE replies fold another cache file into the live cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.evretec.buzzer.sounds.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.evretec.buzzer.sounds.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0))
                {
                    if (intent.getBooleanExtra("com.evretec.buzzer.sounds.extra.MERGE_AND_DELETE", false))
                    {
                        // Merge the loaded cache file with this service's cache and delete the file

                        boolean wasLoaded = false;
                        // A merge needs a file other than the current one and a map already
                        // registered under that name; otherwise nothing is merged, deleted or
                        // broadcast.
                        if ((filename.length() > 0) && !filename.equals(currentFilename))
                        {
                            AudioCacheMap loadedCache = getCache(filename);
                            if (loadedCache != null)
                            {
                                if (loadedCache != null)
                                {
                                    // The loaded map takes over as the live cache: it gets this
                                    // service's listeners, takes in the current entries through
                                    // copyFrom, and is registered under the current file name, so
                                    // the next save of currentFilename writes the merged content.
                                    loadedCache.evictionListener = evictionListener;
                                    loadedCache.statusCallback = statusListener;
                                    if (loadedCache != cache)
                                    {
                                        if (cache != null)
                                        {
                                            loadedCache.copyFrom(cache);
                                        }
                                    }
                                    cache = loadedCache;
                                    putCache(currentFilename, cache);

                                    wasLoaded = true;
                                }

                                // The merged file is deleted through FileDeleteTask; only a failed
                                // delete is reported, with the absolute path in both the FILE
                                // extra and the message.
                                File file = getFileStreamPath(filename);
                                String absoluteFilename = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public void onDeleteResult(boolean success)
                                        {
                                            if (!success)
                                            {
                                                broadcastErrorMessage(absoluteFilename, getString(R.string.unable_to_delete_file, absoluteFilename));
                                            }
                                        }
                                    }).execute(absoluteFilename);
                                }

                                // The merged name is marked not found and removed from the
                                // registry, so wasNotFound reports it and getCache no longer
                                // returns it; this runs whether or not the file existed on disk.
                                markNotFound(AudioCacheService.this, filename);
                                if (caches != null)
                                {
                                    caches.remove(filename);
                                }
                            }
                        }

                        if (wasLoaded)
                        {
                            // We replaced the lists, broadcast LOADED event so listeners can update with the merged content
                            lastChangeTime = System.currentTimeMillis();
                            // The broadcast names the merged file, not currentFilename.
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename))
                    {
                        // With copy true, selectCache adopts the map registered under this name;
                        // when that map is already the live cache no copy is made.
                        selectCache(filename, true);
                        if (filename.equals(queuedFilename))
                        {
                            queuedFilename = "";
                        }

                        // Bumping lastChangeTime makes isDirty true, so the next saveIfChanged
                        // writes the loaded file back even with no further status change.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.evretec.buzzer.sounds.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.evretec.buzzer.sounds.extra.FILENAME");
                // Cancel and error replies are reported only for the load this service is waiting
                // on; replies for any other name are dropped without a broadcast.
                if ((filename != null) && filename.equals(pendingLoadFilename))
                {
                    broadcastCancelled(filename);
                    pendingLoadFilename = "";
                }
            }
            else if ("com.evretec.buzzer.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.evretec.buzzer.sounds.extra.FILENAME");
                // A missing merge source is only recorded in preferences; markNotFound ignores a
                // null or empty name, and no broadcast is sent.
                if (intent.getBooleanExtra("com.evretec.buzzer.sounds.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if ((filename != null) && filename.equals(pendingLoadFilename))
                {
                    broadcastError();

                    pendingLoadFilename = "";
                }
            }
            else if ("com.evretec.buzzer.sounds.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.evretec.buzzer.sounds.extra.FILENAME");
                // Errors from merge loads are ignored; only the pending plain load is reported and
                // cleared.
                if (!intent.getBooleanExtra("com.evretec.buzzer.sounds.extra.MERGE_AND_DELETE", false))
                {
                    if ((filename != null) && filename.equals(pendingLoadFilename))
                    {
                        broadcastError();
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies for the pending save only. Each outcome clears
     * pendingSaveFilename and then starts a queued load if one is set; replies for other names
     * change nothing.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.evretec.buzzer.sounds.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.evretec.buzzer.sounds.extra.FILENAME");
                if ((filename != null) && filename.equals(pendingSaveFilename))
                {
                    // Recording the time the save started makes isDirty false until the next
                    // status change; a change made while the save ran keeps the cache dirty.
                    lastSaveTime = saveStartTime;

                    broadcastSaved(filename);

                    pendingSaveFilename = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0))
                    {
                        // loadCache already clears queuedFilename when it starts that name, and
                        // the assignment below also covers the case where a load of that name was
                        // already pending.
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.evretec.buzzer.sounds.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.evretec.buzzer.sounds.extra.FILENAME");
                if ((filename != null) && filename.equals(pendingSaveFilename))
                {
                    // A cancelled save leaves lastSaveTime unchanged, so the cache stays dirty and
                    // the next saveIfChanged tries again.
                    broadcastCancelled(filename);
                    pendingSaveFilename = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0))
                    {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.evretec.buzzer.sounds.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.evretec.buzzer.sounds.extra.FILENAME");
                if ((filename != null) && filename.equals(pendingSaveFilename))
                {
                    // A failed save likewise leaves the cache dirty; only the generic error
                    // broadcast with an empty FILE is sent.
                    broadcastError();
                    pendingSaveFilename = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0))
                    {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }


    /**
     * Keys with a download in flight; null rather than empty when there are none.
     */
    private Set<String> pendingUrls;
    /**
     * Downloads that raised the foreground notification and have not finished; showForeground
     * raises it and the terminal events lower it, never below zero.
     */
    private int activeDownloadCount;
    /**
     * Built once by getNotificationBuilder and reused for every download and progress
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in progress, or empty; a second save of the same name is skipped while it
     * is set. It is reset to empty in onCreate and onDestroy.
     */
    private String pendingSaveFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the load in progress, or empty; loadCache skips a repeat request for this name, and
     * loader replies for other names are ignored.
     */
    private String pendingLoadFilename;
    private String queuedFilename = ""; // file to load after save completes

    /**
     * lastChangeTime is bumped by each status change and by each completed load or merge; all
     * three times are System.currentTimeMillis values.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when a save is started and copied to lastSaveTime only when that save reports SAVED.
     */
    private long saveStartTime;

//
//  Cache related helper methods and objects
//

    public static AudioCacheMap getCache(String filename)
    {
        // Returns null for a null or empty name, before the registry exists, or when nothing is
        // registered under the name.
        return ((filename != null) && (filename.length() > 0) && (caches != null)) ? caches.get(filename) : null;
    }

    /**
     * The registry map is created on first use, and a null list removes the entry, since
     * ConcurrentHashMap accepts neither null keys nor null values; a null or empty name does
     * nothing.
     */
    public static void putCache(String filename, AudioCacheMap list)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            if (caches == null)
            {
                caches = new ConcurrentHashMap<>();
            }

            if (caches != null)
            {
                if (list != null)
                {
                    caches.put(filename, list);
                }
                else
                {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * filename must not be null, since its length is read before any check; an empty name is
     * reported as not found never. The flag is read from the private preferences named TAG under
     * "notfound_" plus the name, the key markNotFound writes.
     */
    static boolean wasNotFound(Context context, String filename)
    {
        final boolean result;
        if (filename.length() > 0)
        {
            SharedPreferences settings = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            if (settings != null)
            {
                result = settings.getBoolean("notfound_" + filename, false);
            }
            else
            {
                result = false;
            }
        }
        else
        {
            result = false;
        }
        return result;
    }

    /**
     * apply() stores the flag without waiting for the write to finish.
     */
    private static void markNotFound(Context context, String filename)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            SharedPreferences settings = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Static, so registered maps outlive any one service instance and are shared by all callers of
     * getCache and putCache in the process.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Name of the cache file the live cache belongs to, empty until selectCache runs. download()
     * puts it on each download intent, so the receivers can tell downloads for the current file
     * from others.
     */
    String currentFilename = "";
    /**
     * Capacity argument passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }
    /**
     * Each status change marks the cache dirty by bumping lastChangeTime, broadcasts
     * STATUS_CHANGE, and then forwards to listener when one is set.
     */
    private CacheStatusListener.StatusCallback statusListener = new CacheStatusListener.StatusCallback()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.State itemState)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, itemState);
            if (listener != null)
            {
                listener.onStatusChanged(key, itemState);
            }
        }
    };
    /**
     * A failed delete of the evicted file (deleted false) is reported as an error carrying the
     * path.
     */
    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener()
    {
        @Override
        public final void onEvicted(String key, String path, boolean deleted)
        {
            if (deleted)
            {
                broadcastDeleted(key, path);
            }
            else
            {
                // this is an error
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Field initializers run in declaration order, so evictionListener above is already set when
     * this map is built; statusCallback is attached in onCreate.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
    /**
     * Optional further receiver of status changes; while null, only the broadcast is sent.
     */
    private CacheStatusListener.StatusCallback listener;

    /**
     * Makes the map registered under sourceFilename the live cache. With copy true, an existing
     * map that is not already live takes in the current entries through copyFrom. currentFilename
     * is set last in both branches.
     */
    final void selectCache(String sourceFilename, boolean copy)
    {
        AudioCacheMap nextCache = getCache(sourceFilename);
        if (nextCache == null)
        {
            cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
            cache.statusCallback = statusListener;

            // A name with no map gets a fresh one registered at once, so getCache finds it while
            // the load runs, and the load's LOADED reply, checked against currentFilename, selects
            // it again.
            putCache(sourceFilename, cache);

            loadCache(sourceFilename);
        }
        else
        {
            nextCache.evictionListener = evictionListener;
            nextCache.statusCallback = statusListener;
            if (copy && (cache != null))
            {
                if (nextCache != cache)
                {
                    nextCache.copyFrom(cache);
                }
            }
            cache = nextCache;
        }
        // Because currentFilename moves to the new name, a LOADED reply for a name selected
        // earlier no longer matches and is ignored.
        currentFilename = sourceFilename;
    }

    /**
     * Starts AudioCacheLoader for the name unless that name is already pending; null or empty
     * names are ignored. Its reply arrives through AudioCacheLoaderReceiver.
     */
    final void loadCache(String filename)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            // Don't continue to load if we're already loading
            if (!filename.equals(pendingLoadFilename))
            {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.evretec.buzzer.sounds.extra.FILENAME", filename);
                pendingLoadFilename = filename;
                startService(intent);

                // A queued request for the same name is satisfied by this load, so it is cleared.
                if (filename.equals(queuedFilename))
                {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Saves the live cache under the given name; the result arrives through
     * AudioCacheSaverReceiver.
     */
    final void saveCache(String filename)
    {
        saveCacheFile(filename, cache);
    }

    /**
     * Null or empty names and a null map are ignored, and a save already pending for the same name
     * makes this call do nothing, including not refreshing saveStartTime.
     */
    private void saveCacheFile(String filename, AudioCacheMap list)
    {
        if ((filename != null) && (filename.length() > 0) && (list != null))
        {
            // Don't continue to save if we're already saving
            if (!filename.equals(pendingSaveFilename))
            {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

                // register the list under the filename so the saver can look it up
                putCache(filename, list);

                intent.putExtra("com.evretec.buzzer.sounds.extra.FILENAME", filename);
                pendingSaveFilename = filename;
                // The start time is taken before the saver runs, so any status change during the
                // save is later than it and keeps the cache dirty after SAVED.
                saveStartTime = System.currentTimeMillis();

                // The saver is started as a foreground service, unlike the loader and downloader,
                // which use startService.
                ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }
    }

    /**
     * Saves only when a status change came after the start of the last completed save. A save
     * already running for the same file suppresses this one, so later changes wait for the next
     * trigger.
     */
    private void saveIfChanged()
    {
        if (isDirty())
        {
            saveCacheFile(currentFilename, cache);
        }
    }

    /**
     * Example: a change at 1000 and a save started at 1200 that completes give lastSaveTime 1200,
     * so not dirty; a change at 1300 makes it dirty again.
     */
    private boolean isDirty()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * False for a null key or when no download is pending.
     */
    final boolean isPending(String key)
    {
        return ((pendingUrls != null) && (key != null) && pendingUrls.contains(key));
    }

    /**
     * The set is created on the first pending key; adding a key already present leaves one copy.
     */
    private void addPendingUrl(String key)
    {
        if (pendingUrls == null)
        {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(key);
    }

    /**
     * Each call is paired with one decrement in a receiver; reusing the notification id means
     * concurrent downloads share one foreground notification.
     */
    private void showForeground(Notification notification)
    {
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Same as download without overwrite, autoplay or a play intent.
     */
    public final boolean downloadItem(String key)
    {
        return download(key, false, false, null);
    }

    /**
     * Deletes the file of a cached item and returns the item to READY without keep. Null, empty or
     * uncached keys and a missing cache return false.
     */
    public final boolean deleteItem(String key)
    {
        boolean result = false;

        if ((cache != null) && (key != null) && (key.length() > 0))
        {
            // Deletion is attempted only while ConnectivityChecker reports a connection; otherwise
            // false is returned and nothing changes.
            if (ConnectivityChecker.isConnected())
            {
                boolean contains = cache.isCached(key);
                if (contains)
                {
                    final String path = cache.getPath(key);
                    if ((path != null) && (path.length() > 0))
                    {
                        File file = new File(path);
                        boolean exists = file.exists();

                        if (exists)
                        {
                            FileDeleteTask delTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                            {
                                @Override
                                public void onDeleteResult(boolean success)
                                {
                                    // The item is reset only after the file is really gone; a
                                    // failed delete leaves keep and status unchanged and reports
                                    // the path.
                                    if (success)
                                    {
                                        cache.setKeep(key, false);
                                        cache.setStatus(key, CacheItem.State.READY);

                                        broadcastDeleted(key, path);
                                    }
                                    else
                                    {
                                        // this is an error
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            delTask.execute(path);
                        }
                        else
                        {
                            // the file is already gone, just reset the item
                            cache.setKeep(key, false);
                            cache.setStatus(key, CacheItem.State.READY);
                        }
                    }

                    // true means the key was cached, not that the file is gone: the delete
                    // finishes in the callback, and a cached key with an empty path returns true
                    // with no change.
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * The foreground notification is raised only where the downloader is started, so that a
     * downloader event lowers it again. Returns true when already pending, started or already
     * cached.
     */
    public final boolean download(String key, boolean overwrite, boolean play, PendingIntent intent)
    {
        // A key already pending returns true at once, so a repeated request neither starts a
        // second downloader nor raises the counter again.
        boolean result = isPending(key);
        if (!result)
        {
            if ((cache != null) && (key != null) && (key.length() > 0))
            {
                // download if overwriting, if the key is not in the cache or if no file is found at its path
                boolean download = overwrite;
                if (!download)
                {
                    if (!cache.isCached(key))
                    {
                        download = true;
                    }
                    else
                    {
                        // An item recorded as cached whose file is missing from disk is downloaded
                        // again.
                        String path = cache.getPath(key);
                        File cf = new File(path);
                        if (!cf.exists())
                        {
                            download = true;
                        }
                    }
                }
                if (download)
                {
                    // can't download if we aren't connected
                    if (ConnectivityChecker.isConnected())
                    {
                        // Without a connection the method returns false with no status change and
                        // no notification; with one, the item is QUEUED first.
                        cache.setStatus(key, CacheItem.State.QUEUED);

                        File directory = new File(cache.getDirectory());
                        // mkdirs' result is not checked; an existing directory is fine.
                        directory.mkdirs();

                        // A new path from createPath replaces the stored one, and the downloader
                        // is sent that stored path.
                        String path = cache.createPath(key);
                        cache.setPath(key, path);

                        Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                        downloadIntent.putExtra("com.evretec.buzzer.sounds.extra.FROM_URI", key);
                        downloadIntent.putExtra("com.evretec.buzzer.sounds.extra.TO_PATH", cache.getPath(key));
                        downloadIntent.putExtra("com.evretec.buzzer.sounds.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra("com.evretec.buzzer.sounds.extra.AUTOPLAY", play);
                        downloadIntent.putExtra("com.evretec.buzzer.sounds.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        downloadIntent.putExtra("com.evretec.buzzer.sounds.extra.TIMESTAMP", System.currentTimeMillis());
                        if (intent != null)
                        {
                            downloadIntent.putExtra("com.evretec.buzzer.sounds.extra.AUTOPLAY_INTENT", intent);
                        }
                        // The downloader is always told not to overwrite; the overwrite argument
                        // only forces this method to start a download.
                        downloadIntent.putExtra("com.evretec.buzzer.sounds.extra.OVERWRITE", false);

                        // text/html is listed as an unacceptable response type for the download.
                        ArrayList<String> unacceptables = new ArrayList<String>();
                        unacceptables.add("text/html");
                        downloadIntent.putStringArrayListExtra("com.evretec.buzzer.sounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);

                        // The shared builder's text is reset because a progress update may have
                        // left the last file name on it. The foreground state and count are raised
                        // before the downloader starts, so its terminal event always finds
                        // something to lower.
                        Notification notification = getNotificationBuilder().setContentText("").build();
                        showForeground(notification);

                        startService(downloadIntent);

                        addPendingUrl(key);

                        result = true;
                    }
                }
                else
                {
                    // Cached with a file present: no download starts, the status is set to READY,
                    // ALREADY_IN_CACHE is broadcast with the stored path, and true is returned.
                    cache.setStatus(key, CacheItem.State.READY);
                    String path = cache.getPath(key);
                    broadcastAlreadyInCache(key, path);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * The item setters delegate to the live cache and do nothing once onDestroy has set it to
     * null.
     */
    public final void setItemStatus(String key, CacheItem.State status)
    {
        if (cache != null)
        {
            cache.setStatus(key, status);
        }
    }

    public final void setItemStatusWithSize(String key, int size, CacheItem.State status)
    {
        if (cache != null)
        {
            cache.setSizeAndStatus(key, size, status);
        }
    }

    public final void setItemKeep(String key, boolean keep)
    {
        if (cache != null)
        {
            cache.setKeep(key, keep);
        }
    }

    public final void setItemSize(String key, int size)
    {
        if (cache != null)
        {
            cache.setSize(key, size);
        }
    }

    /**
     * The getters fall back to CacheItem.empty(), false or the empty string when the live cache is
     * null.
     */
    public final CacheItem getItem(String key)
    {
        if (cache != null)
        {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isItemLoaded(String key)
    {
        if (cache != null)
        {
            return cache.isLoaded(key);
        }
        return false;
    }

    public final boolean isCached(String key)
    {
        if (cache != null)
        {
            return cache.isCached(key);
        }
        return false;
    }

    public final String getCacheDirectory()
    {
        if (cache != null)
        {
            return cache.getDirectory();
        }
        return "";
    }

    public final String getItemPath(String key)
    {
        if (cache != null)
        {
            return cache.getPath(key);
        }
        return "";
    }

    public final String getItemFileName(String key)
    {
        if (cache != null)
        {
            return cache.getFileName(key);
        }
        return "";
    }

//
//  Broadcasters
//

    LocalBroadcastManager broadcastManager;

    /**
     * Each broadcaster sends through broadcastManager, so only receivers registered with
     * LocalBroadcastManager in this process see them; broadcastManager is set in onCreate, so none
     * may run before it. Key and path go in FROM_URI and TO_PATH.
     */
    private void broadcastAlreadyInCache(String key, final String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.buzzer.sounds.extra.FROM_URI", key);
        intent.putExtra("com.evretec.buzzer.sounds.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, final String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.buzzer.sounds.extra.FROM_URI", key);
        intent.putExtra("com.evretec.buzzer.sounds.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, final String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.buzzer.sounds.extra.FROM_URI", key);
        intent.putExtra("com.evretec.buzzer.sounds.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, final String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.buzzer.sounds.extra.FROM_URI", key);
        intent.putExtra("com.evretec.buzzer.sounds.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * STATUS carries the enum name, so a receiver can rebuild the value with
     * CacheItem.State.valueOf; the key goes in FILE.
     */
    final void broadcastStatusChange(String key, CacheItem.State status)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.buzzer.sounds.extra.STATUS", status.name());
        intent.putExtra("com.evretec.buzzer.sounds.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the error action with an empty FILE and no ERROR_MESSAGE extra.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.buzzer.sounds.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE holds the key or, for failed file deletes, a path; ERROR_MESSAGE holds the text.
     */
    final void broadcastErrorMessage(String key, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.buzzer.sounds.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.evretec.buzzer.sounds.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * LOADED, CANCELLED and SAVED carry only the cache file name in FILENAME.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.buzzer.sounds.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.buzzer.sounds.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.buzzer.sounds.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

//
//  Service methods
//

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Taken first, since the receiver registration below and every broadcaster use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // create a notification manager
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O; the channel id "audio_cache" is the one
        // getNotificationBuilder uses, and low importance with no lights, vibration or badge keeps
        // the download notification quiet.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel chan = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }

        // replace a missing or empty cache with a new one
        if ((cache == null) || (cache == AudioCacheMap.EMPTY))
        {
            cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
        }
        // Attaching the status callback here means status changes made from now on mark the cache
        // dirty and are broadcast.
        cache.statusCallback = statusListener;

        // Now register receivers for the saving, loading, downloading, and audio cache updater.

        if (downloaderReceiver == null)
        {
            // Registers for the downloader's five event actions; each receiver is registered once,
            // since its field is checked first.
            IntentFilter intentFilter = new IntentFilter("com.evretec.buzzer.sounds.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.evretec.buzzer.sounds.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.evretec.buzzer.sounds.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.evretec.buzzer.sounds.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.evretec.buzzer.sounds.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.evretec.buzzer.sounds.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.evretec.buzzer.sounds.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.evretec.buzzer.sounds.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Pending save and load names start empty with their receivers, so no stale name
                // blocks the first request.
                pendingSaveFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.evretec.buzzer.sounds.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.evretec.buzzer.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.evretec.buzzer.sounds.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.evretec.buzzer.sounds.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                pendingLoadFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.evretec.buzzer.sounds.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.evretec.buzzer.sounds.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.evretec.buzzer.sounds.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no broadcast reaches the receivers while the cache
        // is being detached below.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFilename = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFilename = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The SAVED reply for this save is no longer received. saveCacheFile registers the map
        // under currentFilename, which keeps it reachable for the saver after cache is set to null
        // below.
        saveIfChanged();

        // detach the listeners and drop the cache
        if (cache != null)
        {
            // Detaching the listeners stops the dropped map, still held in the registry, from
            // calling back into this service.
            cache.statusCallback = null;
            cache.evictionListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the ACTION_ constants; START and SET_ITEM do nothing, and an unknown
        // action falls through to the return.
        String action = intent.getAction();
        if (action.equals(ACTION_START))
        {
            // The service has been started
        }
        else if (action.equals(ACTION_SAVE_CACHE))
        {
            // A missing or empty FILENAME falls back to currentFilename; if both are empty,
            // saveCache ignores the empty name.
            String filename = intent.getStringExtra("com.evretec.buzzer.sounds.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0))
            {
                if ((currentFilename != null) && (currentFilename.length() > 0))
                {
                    filename = currentFilename;
                }
            }

            // With ONLY_IF_CHANGED the save runs only when isDirty is true; without it the save
            // always starts, unless a save of that name is already pending.
            boolean onlyIfChanged = intent.getBooleanExtra("com.evretec.buzzer.sounds.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isDirty())
            {
                saveCache(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            // The same fallback applies, and loadCache ignores a name that stays empty.
            String filename = intent.getStringExtra("com.evretec.buzzer.sounds.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0))
            {
                if ((currentFilename != null) && (currentFilename.length() > 0))
                {
                    filename = currentFilename;
                }
            }

            loadCache(filename);
        }
        else if (action.equals(ACTION_SET_ITEM))
        {
        }
        else if (action.equals(ACTION_DOWNLOAD))
        {
            // Reads the same extras that download() puts on its downloader intent and passes them
            // straight on.
            String key = intent.getStringExtra("com.evretec.buzzer.sounds.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.evretec.buzzer.sounds.extra.OVERWRITE", false);
            boolean playWhenDownloaded = intent.getBooleanExtra("com.evretec.buzzer.sounds.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.evretec.buzzer.sounds.extra.AUTOPLAY_INTENT");

            download(key, overwrite, playWhenDownloaded, playIntent);
        }
        else if (action.equals(ACTION_DELETE))
        {
            String key = intent.getStringExtra("com.evretec.buzzer.sounds.extra.FROM_URI");
            deleteItem(key);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // until a new start request arrives.
        return START_NOT_STICKY;
    }

    /**
     * Built once with the "audio_cache" channel, ongoing and alerting only once, so progress
     * updates repost it without sound.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(
                    getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker(
                    "").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new LocalBinder wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients unbound.
        return true;
    }

//
//  Constants
//

    private static final String TAG = "AudioCacheService";

    /**
     * Actions handled by onStartCommand.
     */
    public static final String ACTION_START = "com.evretec.buzzer.sounds.AudioCache.action.START";
    public static final String ACTION_SET_ITEM = "com.evretec.buzzer.sounds.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.evretec.buzzer.sounds.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.evretec.buzzer.sounds.AudioCache.action.DELETE";
    public static final String ACTION_SAVE_CACHE = "com.evretec.buzzer.sounds.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.evretec.buzzer.sounds.AudioCache.action.LOAD_CACHE";

    /**
     * Actions of the local broadcasts this service sends.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.evretec.buzzer.sounds.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADING = "com.evretec.buzzer.sounds.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.evretec.buzzer.sounds.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_SAVED = "com.evretec.buzzer.sounds.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.evretec.buzzer.sounds.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_DELETED = "com.evretec.buzzer.sounds.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_STATUS_CHANGE = "com.evretec.buzzer.sounds.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ERROR = "com.evretec.buzzer.sounds.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.evretec.buzzer.sounds.AudioCache.broadcast.CANCELLED";
}
