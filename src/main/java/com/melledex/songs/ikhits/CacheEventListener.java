package com.melledex.songs.ikhits;

/**
 * Receives state updates of cache entries, keyed by track URI.
 */
public interface CacheEventListener
{
    /**
     * These mirror the AudioCacheMap setters of the same names.
     */
    void setStatus(String fromUri, CacheItem.Status status);
    void setProgressWithStatus(String fromUri, int percent, CacheItem.Status status);
    void setProgress(String fromUri, int percent);
    void setDownloaded(String fromUri, boolean inCache);
}
