package com.melledex.songs.ikhits;

/**
 * Fallback that fills the info fields with only the item's title and path, and shows the same
 * dialog as the details callback.
 */
final class Audio509316$18 implements Runnable {
    final Audio509316 audio;
    final AudioItem item;
    
    Audio509316$18(final Audio509316 audio, final AudioItem item) {
         this.audio = audio;
         this.item = item;
    }
    
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.cancelTask();
        this.audio.setPlayProgressFieldToZero();
        /* Set player fields with basic info. */
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoPath = this.item.path;
        this.audio.refreshDisplays();
        this.audio.trackInfoReady = true;
        this.audio.showDialog(2);
    }        
}
