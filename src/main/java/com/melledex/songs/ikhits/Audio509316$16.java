package com.melledex.songs.ikhits;

/**
 * Callback for a track record lookup; it hands the result back to the player for the given item.
 */
final class Audio509316$16 implements TrackRecordTask.Callback {
     final Audio509316 audio;
     final AudioItem item;
     
    Audio509316$16(final Audio509316 audio, final AudioItem item) {
         this.audio = audio;
         this.item = item;
    }
    
    
    @Override
    public final void onRecord(final TrackRecord record) {
        Audio509316.onTrackRecordLoaded(this.audio, this.item, record);
    } 

    
    @Override
    public final void onStatus(final String message1, final int taskStatus) {
        // Only statuses -3 and -1 record the message as a track-info error; all other statuses are
        // ignored.
        if (taskStatus == -3 || taskStatus == -1)
           this.audio.trackInfoError = message1;
    }
}
