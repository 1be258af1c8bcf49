/*
 * Loads a cache file on the IntentService worker thread and reports the result by a local
 * broadcast. It reads into the map already registered for that filename, or into a new map of the
 * default size. The map is registered only when the read succeeds. The broadcast carries the
 * filename and the request's MERGE_AND_DELETE flag, which is false when absent, so the receiver
 * decides what to do with the loaded map.
 */
package com.evretec.buzzer.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 *  Reads an audio cache file into the map registered under FILENAME, or into a new one that it
 *   registers, then broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */

public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.evretec.buzzer.sounds.extra.FILENAME");
        String action;
        // read only puts entries and never clears, so reading into a registered map adds the
        // file's entries to it and overwrites those with the same key.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null)
        {
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        }
        try
        {
            cache.read(this, filename);
            // Skipped when read throws, so a new map that failed to load is never registered.
            AudioCacheService.putCache(filename, cache);
            action = "com.evretec.buzzer.sounds.AudioCacheLoader.broadcast.LOADED";
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // get its own action.
            action = "com.evretec.buzzer.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            action = "com.evretec.buzzer.sounds.AudioCacheLoader.broadcast.ERROR";
        }

        Intent broadcast = new Intent(action);
        broadcast.putExtra("com.evretec.buzzer.sounds.extra.FILENAME", filename);
        broadcast.putExtra("com.evretec.buzzer.sounds.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.evretec.buzzer.sounds.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
