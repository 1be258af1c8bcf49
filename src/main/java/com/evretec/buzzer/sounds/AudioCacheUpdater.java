package com.evretec.buzzer.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/*
 *  Records a finished download in the cache file it belongs to (AUDIO_CACHE_FILENAME), when that
 *   file is not the one the AudioCacheService is using, then broadcasts SAVED or ERROR.
 */

public class AudioCacheUpdater extends IntentService
{
    /**
     * Distinct from AudioCacheSaver's 2, so the two foreground notifications do not replace each
     * other.
     */
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Started through startForegroundService, so it has to go to the foreground while it works.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache").setContentTitle(
                getString(R.string.audio_manager_notification_channel)).setSmallIcon(android.R.drawable.stat_sys_download).build());

        // Stays ERROR on any IOException, a missing cache file included.
        String action = "com.evretec.buzzer.sounds.AudioCacheUpdater.broadcast.ERROR";
        String filename = intent.getStringExtra("com.evretec.buzzer.sounds.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.evretec.buzzer.sounds.extra.KEY");
        try
        {
            // the registered map of that file, else the file on disk
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            // If the map is registered, that map is updated and written. If not, the file is read
            // into a fresh map, and a missing file ends in ERROR with nothing written.
            if (cache == null)
            {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                cache.read(this, filename);
            }
            // Path and keep are set before the status, so a status callback sees the finished
            // item. setPath also creates the entry for a new key.
            cache.setPath(key, intent.getStringExtra("com.evretec.buzzer.sounds.extra.PATH"));
            cache.setKeep(key, true);
            cache.setStatus(key, CacheItem.State.DOWNLOADED);
            // Writes the whole map back, not just this entry.
            cache.write(this, filename);
            action = "com.evretec.buzzer.sounds.AudioCacheUpdater.broadcast.SAVED";
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back with the extras it was started with
        Intent broadcast = new Intent(action);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
