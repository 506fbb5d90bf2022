package com.melledex.songs.ikhits;

import android.widget.Toast;

final class Audio509316$19 implements Runnable {
            final Audio509316 audio;
            
            
            Audio509316$19(final Audio509316 audio) {
                this.audio = audio;       
            }
            
            
            @Override
            public final void run() {
                // Dismisses the progress dialog and reports the failure without opening the info
                // dialog.
                this.audio.removeDialog(3);
                Toast.makeText(this.audio, R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG).show(); 
            } 
}
