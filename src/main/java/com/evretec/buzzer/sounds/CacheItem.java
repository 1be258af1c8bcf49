package com.evretec.buzzer.sounds;

/*
 *  One entry of the audio cache: where its file is, how big it is, how far its download went and
 *   whether its file is kept.
 */

public class CacheItem
{
    public enum State
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * "" means no file. The cache code also treats null as no file.
     */
    public String path = "";
    public int size;
    public State state = State.READY;
    /**
     * False by default, so isCached is false until a download marks the item kept.
     */
    public boolean keep;

    /**
     * The item of a key that has no entry: no path, no size, READY and not kept.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
