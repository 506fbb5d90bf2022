/*
 * Only SET_DOWNLOADED intents are handled, one at a time on the worker thread. The service takes
 * the map registered under AUDIO_CACHE_FILENAME or reads one from that private file. It marks KEY
 * as downloaded, with the file name taken from PATH, and writes the whole map back to the same
 * file. A SAVED broadcast passes PATH and the autoplay extras on to its receiver. Any IOException
 * while reading or writing gives ERROR instead.
 */
package com.melledex.songs.ikhits;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Foreground service that records a finished download in a cache file other than the current
 * one (action SET_DOWNLOADED) and broadcasts SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String EXTRA = "com.melledex.songs.ikhits.extra.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    /**
     * Enters the foreground on every start, before the intent is queued, with the same
     * notification id and notification as AudioCacheSaver.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (!"com.melledex.songs.ikhits.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        Intent result = new Intent();

        try
        {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            // A map loaded here is never registered, so the written file is the only lasting
            // result.
            if (cacheMap == null)
            {
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                try (InputStream in = openFileInput(filename))
                {
                    cacheMap.readFrom(in);
                }
                catch (FileNotFoundException e)
                {
                    // No such file yet: the new map starts it.
                }
            }

            // Only the last path segment is stored, because getPath joins it with the cache
            // directory. If KEY is new, this insert may evict the least recently used entry of a
            // full map and delete that entry's file.
            cacheMap.setFilename(key, new File(path).getName());
            cacheMap.setDownloaded(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

            // MODE_PRIVATE replaces the file's content, so the file then holds exactly the map's
            // current entries.
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE))
            {
                cacheMap.writeTo(out);
            }

            result.setAction("com.melledex.songs.ikhits.AudioCacheUpdater.broadcast.SAVED");
            // The PendingIntent is passed on unchanged, and it is null when the request had none.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            result.putExtra(EXTRA + "PATH", path);
            result.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            result.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        }
        catch (IOException e)
        {
            // ERROR carries neither PATH nor the autoplay extras.
            result.setAction("com.melledex.songs.ikhits.AudioCacheUpdater.broadcast.ERROR");
        }

        result.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY is added for both outcomes, so a receiver can match the result to its entry.
        result.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
