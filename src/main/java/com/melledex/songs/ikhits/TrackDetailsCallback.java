package com.melledex.songs.ikhits;

/**
 * Receives the details of a looked-up track.
 */
interface TrackDetailsCallback {
    /**
     * Each detail in track is null where it could not be found.
     */
    void onDetails(TrackDetails track);
}
