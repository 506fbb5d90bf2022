package com.melledex.songs.ikhits;

/**
 * One entry of an AudioCacheMap: the state of a track's cached file.
 */
public class CacheItem
{
    /**
     * Constant names are written to cache files, so renaming one breaks reading files that were
     * saved earlier.
     */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    Status status = Status.READY;
    /** Download progress in percent. */
    int progress;
    /** Whether the file is in the cache directory. */
    boolean downloaded;
    /** File name inside the cache directory, or empty. */
    String filename = "";

    /**
     * The item returned for "no such item".
     */
    public static CacheItem empty()
    {
        // A new instance each call, so no caller can change a shared one.
        return new CacheItem();
    }
}
