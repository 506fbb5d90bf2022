package com.melledex.songs.ikhits;

/**
 * The details of a track that the player shows in its info dialog; null where unknown.
 */
final class TrackDetails {
    /**
     * Fields are final, so a changed detail needs a new object.
     */
    final String artist, album, genre;

    TrackDetails(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
