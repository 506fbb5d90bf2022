package com.melledex.songs.ikhits;

final class Audio509316$17 implements TrackDetailsCallback {
    final Audio509316 audio;
    final AudioItem item;
    
    Audio509316$17(final Audio509316 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    
    @Override
    public final void onDetails(final TrackDetails track) {
        // The progress dialog must go before the info dialog opens; the task is cancelled so no
        // later result overwrites these fields.
        this.audio.removeDialog(3);
        this.audio.cancelTask();
        /* Set player fields with the looked-up info, if any. */
        this.audio.infoTitle = this.item.title;
        if (track != null) {
           this.audio.infoArtist = track.artist;
           this.audio.infoAlbum = track.album;
           this.audio.infoGenre = track.genre;
        } else {
           // With no details found, the fields are reset to empty strings so values from a
           // previous track are not shown.
           this.audio.infoArtist = "";
           this.audio.infoAlbum = "";
           this.audio.infoGenre = "";
        }
        this.audio.infoComment = "";
        this.audio.infoPath = this.item.path;
        this.audio.refreshDisplays();
        // The ready flag is set only after the fields and displays have been updated.
        this.audio.trackInfoReady = true;
        this.audio.setPlayProgressFieldToZero();
        this.audio.showDialog(2);
    }
}
