package com.melledex.songs.ikhits;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The player screen, the app's launcher activity: it loads the saved playlist (or expands a new
 * one from the app's track arrays and saves it), shows the current track, and looks up the
 * track's info on request.
 */
public class Audio509316 extends Activity {

    /** The app's private file that holds the saved playlist. */
    static final String PLAYLIST_FILE = "playlist.json";

    /**
     * DIALOG_READING is removed rather than dismissed, so onCreateDialog builds a fresh progress
     * dialog for each lookup.
     */
    private static final int DIALOG_TRACK_INFO = 2, DIALOG_READING = 3;

    /** Set by the lookup's callbacks: its error message, and the info that dialog 2 lists. */
    String trackInfoError;
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath;
    boolean trackInfoReady;

    private AudioItem currentItem;
    private TrackRecordTask task;
    private TextView titleView, artistView;
    private ProgressBar playProgress;

    /**
     * Any action other than PLAYLIST_NOT_LOADED, which means PLAYLIST_LOADED or PLAYLIST_EXPANDED
     * here, shows the first track.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((Audio509316_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED")
                    .equals(intent.getAction()))
                expandNewPlaylist();
            else
                showFirstTrack();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        titleView = findViewById(R.id.track_title);
        artistView = findViewById(R.id.track_artist);
        playProgress = findViewById(R.id.play_progress);
        final IntentFilter filter = new IntentFilter();
        // These names must match the actions the manager sends, because the filter only passes
        // these three.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_NOT_LOADED"})
            filter.addAction(Audio509316_PlaylistManager.BROADCAST_PREFIX + name);
        // The manager's broadcasts carry the DEFAULT category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request starts, so no result broadcast can arrive before the
        // receiver listens.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audio509316_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * No playlist is saved: a new master playlist is expanded from the track arrays and saved.
     */
    private void expandNewPlaylist() {
        // The new playlist takes its id and title from string resources, and it is set before the
        // expand request goes out.
        Audio509316_PlaylistManager.setCurrentPlaylist(new Playlist(
                getString(R.string.playlist_id), getString(R.string.playlist_title)));
        final Intent intent = new Intent(Audio509316_PlaylistManager.getActionPrefix()
                + "action.EXPAND", null, this, Audio509316_PlaylistManager.class);
        // Only resource ids travel in the intent; the manager reads the arrays itself.
        intent.putExtra(Audio509316_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
        intent.putExtra(Audio509316_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
        intent.putExtra(Audio509316_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                R.array.track_descriptions);
        intent.putExtra(Audio509316_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                R.array.track_types);
        intent.putExtra(Audio509316_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // Saving to PLAYLIST_FILE means the next launch loads this playlist instead of expanding
        // again.
        intent.putExtra(Audio509316_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    /**
     * The current item is the first track of the playlist that AudioService holds.
     */
    private void showFirstTrack() {
        // This needs a playlist already held with at least one track; an empty track list throws
        // IndexOutOfBoundsException.
        currentItem = AudioService.getPlaylist().tracks.get(0);
        titleView.setText(currentItem.title);
        setPlayProgressFieldToZero();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.player, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.track_info)
            return super.onOptionsItemSelected(item);
        // The error is cleared before the lookup starts, so an error left from an earlier lookup
        // cannot produce a toast now.
        showDialog(DIALOG_READING);
        trackInfoError = null;
        task = new TrackRecordTask(new LookupCallback(this, currentItem));
        task.execute(currentItem);
        return true;
    }

    /**
     * Ends a lookup: a record gives the info dialog with its details; no record gives the
     * error toast when the lookup reported an error, else the dialog with title and path only.
     */
    static void onTrackRecordLoaded(Audio509316 audio, AudioItem item, TrackRecord record) {
        // trackInfoError is checked only when no record came back; a record always reaches the
        // details callback with non-null details.
        if (record != null)
            new DetailsCallback(audio, item).onDetails(
                    new TrackDetails(record.artist, record.album, record.genre));
        else if (audio.trackInfoError != null)
            audio.runOnUiThread(new ErrorToast(audio));
        else
            audio.runOnUiThread(new BasicInfoFallback(audio, item));
    }

    /**
     * Calling this when no lookup has run does nothing; cancel(true) may interrupt a running task.
     */
    void cancelTask() {
        if (task != null)
            task.cancel(true);
    }

    /** Puts the info fields into the screen's text views. */
    void refreshDisplays() {
        // Only title and artist appear on screen; the other fields appear only in dialog 2.
        titleView.setText(infoTitle);
        artistView.setText(infoArtist);
    }

    void setPlayProgressFieldToZero() {
        playProgress.setProgress(0);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_READING) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getText(R.string.reading_track_info));
            // Backing out of the progress dialog also cancels the lookup.
            dialog.setOnCancelListener(d -> cancelTask());
            return dialog;
        }
        // The dialog's views are made before onPrepareDialog: a message now keeps its view shown.
        if (id == DIALOG_TRACK_INFO)
            return new AlertDialog.Builder(this).setTitle(R.string.track_info)
                    .setMessage("").setPositiveButton(android.R.string.ok, null).create();
        return super.onCreateDialog(id);
    }

    /** Dialog 2 lists the info fields that are set, one "label: value" a line. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The progress dialog keeps the message it was built with.
        if (id != DIALOG_TRACK_INFO)
            return;
        // Labels pair with values by index, so the array needs at least six entries in this order:
        // title, artist, album, genre, comment, path.
        final String[] labels = getResources().getStringArray(R.array.track_info_labels);
        final String[] values = {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment,
                infoPath};
        final StringBuilder text = new StringBuilder();
        // Null and empty values are skipped. The fallback's title and path give two lines, and
        // trim drops the final newline.
        for (int i = 0; i < values.length; i++)
            if (values[i] != null && !values[i].isEmpty())
                text.append(labels[i]).append(": ").append(values[i]).append('\n');
        ((AlertDialog) dialog).setMessage(text.toString().trim());
    }

    /**
     * Callback for a track record lookup; it hands the result back to the player for the given item.
     */
    static final class LookupCallback implements TrackRecordTask.Callback {
        final Audio509316 audio;
        final AudioItem item;

        LookupCallback(final Audio509316 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }


        @Override
        public final void onRecord(final TrackRecord record) {
            Audio509316.onTrackRecordLoaded(this.audio, this.item, record);
        }


        /**
         * Any other status leaves trackInfoError unchanged.
         */
        @Override
        public final void onStatus(final String message, final int taskStatus) {
            // Only statuses STATUS_NO_FILE and STATUS_RETRIEVER_FAILED record the message as a
            // track-info error; all other statuses are ignored.
            if (taskStatus == TrackRecordTask.STATUS_NO_FILE
                    || taskStatus == TrackRecordTask.STATUS_RETRIEVER_FAILED)
               this.audio.trackInfoError = message;
        }
    }

    /**
     * Fills the info fields from a found record, or with empty details, then opens dialog 2.
     */
    static final class DetailsCallback implements TrackDetailsCallback {
        final Audio509316 audio;
        final AudioItem item;

        DetailsCallback(final Audio509316 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }


        @Override
        public final void onDetails(final TrackDetails track) {
            // The progress dialog must go before the info dialog opens; the task is cancelled so no
            // later result overwrites these fields.
            this.audio.removeDialog(DIALOG_READING);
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
            // The comment field is always empty here.
            this.audio.infoComment = "";
            this.audio.infoPath = this.item.path;
            this.audio.refreshDisplays();
            // The ready flag is set only after the fields and displays have been updated.
            this.audio.trackInfoReady = true;
            this.audio.setPlayProgressFieldToZero();
            this.audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Fallback that fills the info fields with only the item's title and path, and shows the same
     * dialog as the details callback.
     */
    static final class BasicInfoFallback implements Runnable {
        final Audio509316 audio;
        final AudioItem item;

        BasicInfoFallback(final Audio509316 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }


        @Override
        public final void run() {
            // This follows the same order as the details callback, except that the progress bar is
            // reset before the fields are set.
            this.audio.removeDialog(DIALOG_READING);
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
            this.audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * The info fields keep whatever the previous lookup left in them.
     */
    static final class ErrorToast implements Runnable {
        final Audio509316 audio;


        ErrorToast(final Audio509316 audio) {
            this.audio = audio;
        }


        @Override
        public final void run() {
            // Dismisses the progress dialog and reports the failure without opening the info
            // dialog.
            this.audio.removeDialog(DIALOG_READING);
            Toast.makeText(this.audio, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
