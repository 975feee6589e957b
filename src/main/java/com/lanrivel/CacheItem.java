/*
 * Holds the mutable cache record of one track: its state, whether the file is pinned, the file
 * path (empty until set) and a progress value; empty() returns a fresh record in state NONE.
 */
package com.lanrivel;

/**
 * One entry of an AudioCacheMap: the state of a track, and its downloaded file.
 */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /** The downloaded file is kept. */
    public boolean pinned;
    /** Full path of the downloaded file, "" before one is chosen. */
    public String path = "";
    public CacheState state = CacheState.NONE;
    /** Set through AudioCacheMap.setProgress. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
