package com.melledex.songs.ikhits;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService hands it the application
 * context in onCreate.
 */
public final class ConnectivityChecker
{
    /**
     * Null until AudioCacheService.onCreate sets it; isConnected throws NullPointerException
     * before then.
     */
    static Context context;

    /**
     * True when the platform's active network is connected.
     */
    public static boolean isConnected()
    {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return (network != null) && network.isConnected();
    }
}
