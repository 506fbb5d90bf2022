package com.melledex.songs.ikhits;

/**
 * The tags that {@link TrackRecordTask} read from a track's file; null where the file has none.
 */
final class TrackRecord {
    /**
     * Each value is as extractMetadata returned it, so null when the tag is absent.
     */
    final String artist, album, genre;

    TrackRecord(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
