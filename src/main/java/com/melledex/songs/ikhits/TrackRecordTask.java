package com.melledex.songs.ikhits;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

/**
 * Reads the tags of a track's file in the background with the platform
 * {@code MediaMetadataRetriever}; the callback gets the status (if any), then the record, on the
 * main thread. A stream address (a path with a scheme) is not read.
 */
final class TrackRecordTask extends AsyncTask<AudioItem, Void, TrackRecord> {

    /**
     * Receives the result of the lookup.
     */
    interface Callback {
        void onRecord(TrackRecord record);
        void onStatus(String message, int taskStatus);
    }

    /** Statuses: the retriever failed, or the path names no file. */
    static final int STATUS_RETRIEVER_FAILED = -1, STATUS_NO_FILE = -3;

    private final Callback callback;

    private String statusMessage;
    private int status;

    TrackRecordTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackRecord doInBackground(AudioItem... items) {
        final String path = items[0].path;
        if (Uri.parse(path).getScheme() != null)
            return null;
        if (!new File(path).isFile()) {
            setStatus("No such file: " + path, STATUS_NO_FILE);
            return null;
        }
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return new TrackRecord(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        } catch (RuntimeException e) {
            setStatus("Unable to read " + path + ": " + e.getMessage(), STATUS_RETRIEVER_FAILED);
            return null;
        } finally {
            try {
                // release declares IOException, so it needs its own catch inside finally.
                retriever.release();
            } catch (IOException e) {
                // Nothing left to free.
            }
        }
    }

    private void setStatus(String message, int status) {
        this.statusMessage = message;
        this.status = status;
    }

    @Override
    protected void onPostExecute(TrackRecord record) {
        // The status comes first, then the record, which is null whenever a status was set.
        if (statusMessage != null)
            callback.onStatus(statusMessage, status);
        callback.onRecord(record);
    }
}
