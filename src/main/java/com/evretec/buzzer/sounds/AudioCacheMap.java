/*
 * Holds one cache file's entries in an access-ordered LinkedHashMap keyed by audio URL and capped
 * at maxItems. Every get or put on a key moves it to the end, and adding a key that takes the size
 * past maxItems drops the eldest entry and deletes its file. Each setter goes through obtain,
 * which creates an empty entry on demand, so setting anything on a key makes it count as loaded.
 * State changes go to statusCallback and evictions to evictionListener, both called on the
 * changing thread while the map's lock is held. read and write round-trip the entries as a JSON
 * array in the app's private files.
 */
package com.evretec.buzzer.sounds;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/*
 *  The audio cache of one cache file: an item per audio URL (the key), the least recently used
 *   going first once there are more than maxItems. The services' worker threads use it too, so
 *   its methods are synchronized.
 */

public class AudioCacheMap
{
    public interface EvictionListener
    {
        /**
         * @param deleted false when the evicted item's file could not be deleted
         */
        void onEvicted(String key, String path, boolean deleted);
    }

    /**
     * With maxItems 0, any key put here is dropped at once: size 1 is above 0, and the eldest is
     * the entry just added.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public CacheStatusListener.StatusCallback statusCallback;
    public EvictionListener evictionListener;

    private final int maxItems;
    /**
     * The third argument, true, selects access order, which makes iteration order least recently
     * used first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
        {
            // Runs after each new key is added, not on replacing an existing one; e.g. with
            // maxItems 100 the 101st distinct key makes size 101 and the eldest goes.
            if (size() <= maxItems)
            {
                return false;
            }
            String path = eldest.getValue().path;
            // An entry with no path, or whose file is already gone, is dropped without deleting
            // anything or telling the listener.
            if ((path != null) && (path.length() > 0) && new File(path).exists())
            {
                boolean deleted = new File(path).delete();
                if (evictionListener != null)
                {
                    evictionListener.onEvicted(eldest.getKey(), path, deleted);
                }
            }
            // Returning true makes LinkedHashMap remove the eldest itself; the code above only
            // handles its file.
            return true;
        }
    };

    public AudioCacheMap(int maxItems, EvictionListener evictionListener)
    {
        this.maxItems = maxItems;
        this.evictionListener = evictionListener;
    }

    /**
     * Not synchronized; every caller is a synchronized method, so the lock is already held. Adding
     * a new key here can evict another.
     */
    private CacheItem obtain(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean isLoaded(String key)
    {
        // containsKey does not count as an access, so checking does not make an entry recent.
        return items.containsKey(key);
    }

    /**
     * True when the key's file was downloaded and is kept.
     */
    public synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) && item.keep && (item.path != null) && (item.path.length() > 0);
    }

    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // An unknown key gets a fresh empty item that is not added, so changing it has no effect
        // on the map; a known key's item is the live object.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized String getPath(String key)
    {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path)
    {
        obtain(key).path = path;
    }

    public synchronized String getFileName(String key)
    {
        String path = getPath(key);
        return ((path != null) && (path.length() > 0)) ? new File(path).getName() : "";
    }

    public String getDirectory()
    {
        // Reads no map state, so it needs no lock.
        return new File(Environment.getExternalStorageDirectory(), "audio_cache").getAbsolutePath();
    }

    /**
     * A path in the cache directory, named after the key's last segment, that no other entry uses.
     */
    public synchronized String createPath(String key)
    {
        String name = URLUtil.guessFileName(key, null, null);
        String path = new File(getDirectory(), name).getAbsolutePath();
        // A path held by this same key does not count as used, so a key asking again gets its own
        // path back. e.g. if another key holds buzzer.mp3, this tries 1_buzzer.mp3, then
        // 2_buzzer.mp3, and so on.
        for (int n = 1; isPathUsed(key, path); n++)
        {
            path = new File(getDirectory(), n + "_" + name).getAbsolutePath();
        }
        return path;
    }

    private boolean isPathUsed(String key, String path)
    {
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            if (!entry.getKey().equals(key) && path.equals(entry.getValue().path))
            {
                return true;
            }
        }
        return false;
    }

    public synchronized void setStatus(String key, CacheItem.State state)
    {
        CacheItem item = obtain(key);
        // The callback fires only on an actual change; setting the same state again is silent.
        if (item.state != state)
        {
            item.state = state;
            if (statusCallback != null)
            {
                statusCallback.onStatusChanged(key, state);
            }
        }
    }

    public synchronized void setKeep(String key, boolean keep)
    {
        obtain(key).keep = keep;
    }

    public synchronized void setSize(String key, int size)
    {
        obtain(key).size = size;
    }

    public synchronized void setSizeAndStatus(String key, int size, CacheItem.State state)
    {
        // Holding the lock across both calls keeps other threads from seeing the new size before
        // the new state.
        setSize(key, size);
        setStatus(key, state);
    }

    /**
     * Puts a copy of every entry of the other map into this one.
     */
    public synchronized void copyFrom(AudioCacheMap other)
    {
        // Both locks are held so neither map changes mid-copy. Each entry becomes a new CacheItem,
        // so later changes to either map stay separate, and keys already here are overwritten.
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            {
                put(entry.getKey(), entry.getValue().path, entry.getValue().size, entry.getValue().state, entry.getValue().keep);
            }
        }
    }

    /**
     * Always replaces the key's item. Unlike setStatus, it fires no status callback, and a new key
     * may evict the eldest.
     */
    private void put(String key, String path, int size, CacheItem.State state, boolean keep)
    {
        CacheItem item = CacheItem.empty();
        item.path = path;
        item.size = size;
        item.state = state;
        item.keep = keep;
        items.put(key, item);
    }

    /**
     * Reads the app's private file of that name into this map. A missing file throws
     * FileNotFoundException.
     */
    public synchronized void read(Context context, String filename) throws IOException
    {
        // A missing file throws FileNotFoundException here, which passes up unchanged because only
        // JSON and enum errors are wrapped below.
        try (InputStream in = context.openFileInput(filename))
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; )
            {
                bytes.write(buffer, 0, count);
            }
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject item = array.getJSONObject(i);
                // path is optional and reads as "" when absent. A null path is left out by write
                // because JSONObject.put drops null values. Missing other fields throw
                // JSONException, and an unknown state name makes valueOf throw
                // IllegalArgumentException.
                put(item.getString("key"), item.optString("path"), item.getInt("size"),
                        CacheItem.State.valueOf(item.getString("state")), item.getBoolean("keep"));
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            // Entries put before the failing one stay in the map.
            throw new IOException("Unreadable audio cache file " + filename, e);
        }
    }

    /**
     * Writes this map, least recently used first, to the app's private file of that name.
     */
    public synchronized void write(Context context, String filename) throws IOException
    {
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
        {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                // Iteration follows access order, so the file lists least recently used first, and
                // read puts entries back in that order, restoring their recency.
                array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path).put("size", item.size)
                        .put("state", item.state.name()).put("keep", item.keep));
            }
            out.write(array.toString().getBytes("UTF-8"));
        }
        catch (JSONException e)
        {
            throw new IOException("Unwritable audio cache file " + filename, e);
        }
    }
}
