/*
 * Runs as a foreground IntentService and writes the map registered under FILENAME to the app's
 * private file of that name. It broadcasts the outcome with the filename. ERROR is the default, so
 * it goes out both when no map is registered and when writing throws. Only a completed write turns
 * it into SAVED.
 */
package com.evretec.buzzer.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/*
 *  Writes the audio cache registered under FILENAME to that file, then broadcasts SAVED or ERROR.
 */

public class AudioCacheSaver extends IntentService
{
    /**
     * Kept apart from AudioCacheUpdater's notification ID, 3, so the two foreground notifications
     * don't replace each other.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Started through startForegroundService, so it has to go to the foreground while it works.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache").setContentTitle(
                getString(R.string.audio_manager_notification_channel)).setSmallIcon(android.R.drawable.stat_sys_download).build());

        String filename = intent.getStringExtra("com.evretec.buzzer.sounds.extra.FILENAME");
        String action = "com.evretec.buzzer.sounds.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache != null)
        {
            try
            {
                cache.write(this, filename);
                action = "com.evretec.buzzer.sounds.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent(action);
        broadcast.putExtra("com.evretec.buzzer.sounds.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // Passing true also removes the notification posted by startForeground.
        stopForeground(true);
    }
}
