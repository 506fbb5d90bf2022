/*
 * Requests run one at a time on the IntentService worker. The service takes the registered map or
 * a new one, fills it from the file, and registers it only after a complete read. It then ends
 * with one local broadcast whose action suffix names the outcome.
 */
package com.melledex.songs.ikhits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the private cache file FILENAME into the cache map registered under that name and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String EXTRA = "com.melledex.songs.ikhits.extra.";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        // FILE_NOT_FOUND is the default, so it is reported both for a file marked missing and for
        // an open that throws FileNotFoundException.
        String kind = "FILE_NOT_FOUND";

        if (!AudioCacheService.isMarkedNotFound(this, filename))
        {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            // With no registered map, a fresh one with the default capacity and no eviction
            // listener is filled instead.
            if (cacheMap == null)
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);

            try (InputStream in = openFileInput(filename))
            {
                // A reused map keeps entries that the file lacks, and entries read from the file
                // replace those with the same key.
                cacheMap.readFrom(in);
                // The service takes the loaded map from the registry.
                AudioCacheService.registerCacheMap(filename, cacheMap);
                kind = "LOADED";
            }
            catch (FileNotFoundException e)
            {
            }
            catch (IOException e)
            {
                // Read failures and malformed content, which readFrom wraps as IOException, report
                // ERROR, and the map is not registered.
                kind = "ERROR";
            }
        }

        Intent result = new Intent("com.melledex.songs.ikhits.AudioCacheLoader.broadcast." + kind);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA + "FILENAME", filename);
        // The flag is copied only when the request carried it, so a receiver can tell an absent
        // flag from false.
        if (intent.hasExtra(EXTRA + "MERGE_AND_DELETE"))
            result.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
