package com.melledex.songs.ikhits;

/**
 * Told each status change of a cache entry.
 */
public interface StatusCallback
{
    /**
     * key names the cache entry whose status has just changed.
     */
    void onStatusChanged(String key, CacheItem.Status status);
}
