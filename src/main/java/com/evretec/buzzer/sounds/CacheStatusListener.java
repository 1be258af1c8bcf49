package com.evretec.buzzer.sounds;

/*
 *  Implemented by whoever follows the state of the items in an audio cache.
 */

public interface CacheStatusListener
{
    interface StatusCallback
    {
        /**
         * Called under the cache map's lock, and only when an item's state actually changes.
         */
        void onStatusChanged(String key, CacheItem.State state);
    }
}
