package com.melledex.songs.ikhits;

/**
 * Keeps the playlist that the player screen shows; the playlist manager hands it each playlist
 * it loads or expands. A plain holder, not an Android service.
 */
public class AudioService
{
    /** Set on the manager's worker thread, read on the main thread. */
    private static volatile Playlist playlist;

    public static void onPlaylistLoaded(Playlist loaded)
    {
        playlist = loaded;
    }

    public static void onPlaylistExpanded(Playlist expanded)
    {
        playlist = expanded;
    }

    public static Playlist getPlaylist()
    {
        // Null until a playlist has been loaded or expanded.
        return playlist;
    }
}
