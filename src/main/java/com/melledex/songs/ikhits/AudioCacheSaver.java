package com.melledex.songs.ikhits;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Foreground service that writes the cache map registered under FILENAME to that private file
 * and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String EXTRA = "com.melledex.songs.ikhits.extra.";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the saver and the updater show while they run in the foreground, on
     * the "audio_cache" channel that AudioCacheService creates.
     */
    static Notification foregroundNotification(Context context)
    {
        // From API 26 the channel must exist before this notification is shown.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService: go to the foreground before the work is queued.
        startForeground(R.id.audio_download_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        // The result is ERROR when no map is registered under the name, or when writing fails.
        String kind = "ERROR";

        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap != null)
        {
            // MODE_PRIVATE replaces the whole file.
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE))
            {
                cacheMap.writeTo(out);
                kind = "SAVED";
            }
            catch (IOException e)
            {
            }
        }

        Intent result = new Intent("com.melledex.songs.ikhits.AudioCacheSaver.broadcast." + kind);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
