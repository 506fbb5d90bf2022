/*
 * Robolectric tests that start the player activity, with or without a saved playlist file, and
 * check the shown title, the saved file, the track-info dialog and the artwork's measured size.
 * start() writes the playlist file before the activity is built so the activity finds it, then
 * calls Device.run. trackInfo() builds on start(), clicks the menu item and reads back the newest
 * alert dialog. The artwork tests measure views directly with exact measure specs.
 */
package com.melledex.songs.ikhits;

import static android.media.MediaMetadataRetriever.*;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * The player screen started as the launcher does: its playlist, track info and artwork.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio509316Test {
    /**
     * Application context whose private files hold the playlist file that start() writes and the
     * first test looks for.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Audio509316_PlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
    }

    @After
    public void tearDown() {
        Device.reset();
    }

    /** Saves a playlist holding one track at the given path (none when null), then starts. */
    private Audio509316 start(String path) throws Exception {
        // With a null path nothing is written, giving the case with no saved playlist.
        if (path != null) {
            final Playlist playlist = new Playlist("saved", "Saved");
            playlist.tracks.add(new AudioItem(path, "Song", "A song", "file"));
            new Playlist.Storage(playlist).save(context, Audio509316.PLAYLIST_FILE);
        }
        // setup() takes the activity through create, start and resume before the device is run.
        final Audio509316 activity = Robolectric.buildActivity(Audio509316.class).setup().get();
        Device.run();
        return activity;
    }

    private static String shown(Audio509316 activity) {
        return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
    }

    /**
     * Starts with that track, picks "Track info" and returns dialog 2's text, or null when the
     * last dialog shown is the progress dialog (Robolectric's removeDialog does not dismiss it).
     */
    private String trackInfo(String path) throws Exception {
        final Audio509316 activity = start(path);
        shadowOf(activity).clickMenuItem(R.id.track_info);
        Device.run();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog is an AlertDialog, so the newest dialog is checked for it; null then
        // means no info dialog followed it.
        return dialog instanceof ProgressDialog ? null
                : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void startWithNoSavedPlaylistShowsFirstExpandedTrackAndSavesIt() throws Exception {
        final Audio509316 activity = start(null);
        // Without a saved file the first title shown is "Track 1", the play bar is at 0 and the
        // playlist has been written to the file.
        assertEquals("Track 1", shown(activity));
        assertEquals(0, ((ProgressBar) activity.findViewById(R.id.play_progress)).getProgress());
        assertTrue(context.getFileStreamPath(Audio509316.PLAYLIST_FILE).isFile());
    }

    @Test
    public void startWithSavedPlaylistShowsItsFirstTrack() throws Exception {
        // The saved track's title "Song" is shown, not an expanded one.
        assertEquals("Song", shown(start("/sdcard/song.mp3")));
    }

    @Test
    public void trackInfoOfTaggedFileListsItsTags() throws Exception {
        final File file = new File(context.getFilesDir(), "tagged.mp3");
        // The file must exist, since TrackRecordTask checks isFile before reading tags. It may
        // stay empty because the shadow retriever serves the tags added below for that path's
        // DataSource.
        assertTrue(file.createNewFile());
        final DataSource source = DataSource.toDataSource(file.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Hits");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_GENRE, "Pop");
        // The message lists the playlist's track title, the three tags in order, then the path.
        assertEquals("Title: Song\nArtist: Ann\nAlbum: Hits\nGenre: Pop\nPath: " + file,
                trackInfo(file.getPath()));
    }

    @Test
    public void trackInfoOfMissingFileToastsError() throws Exception {
        // A missing file gives TrackRecordTask's no-file status; the test expects a toast and no
        // info dialog.
        assertNull(trackInfo("/sdcard/missing.mp3"));
        assertEquals(context.getString(R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfStreamListsTitleAndPathOnly() throws Exception {
        // A path with a scheme is not read, so no tag lines appear between Title and Path.
        assertEquals("Title: Song\nPath: http://127.0.0.1/song.mp3",
                trackInfo("http://127.0.0.1/song.mp3"));
    }

    @Test
    public void artworkKeepsItsRatioWithinHalfThePlayersHeight() throws Exception {
        final Audio509316 activity = Robolectric.buildActivity(Audio509316.class).setup().get();
        final int size = makeMeasureSpec(400, EXACTLY);
        // The player is measured at 400 by 600, and the artwork then at 400 by 400 exact.
        activity.findViewById(R.id.player).measure(size, makeMeasureSpec(600, EXACTLY));
        final View artwork = activity.findViewById(R.id.artwork);
        artwork.measure(size, size);
        // The square image, within the full width and half the height of the player.
        assertEquals(300, artwork.getMeasuredWidth());
        assertEquals(300, artwork.getMeasuredHeight());
    }

    @Test
    public void singleRatioArtworkKeepsItsRatioWithinTheAncestorLimit() throws Exception {
        final Audio509316 activity = Robolectric.buildActivity(Audio509316.class).setup().get();
        final ViewGroup player = activity.findViewById(R.id.player);
        final int size = makeMeasureSpec(400, EXACTLY);
        // The player is 400 by 400, so half of either side is 200.
        player.measure(size, size);
        // Width-driven with half the player's width, then height-driven with half its height.
        for (int[] mode : new int[][] {{1, R.attr.widthRatio}, {2, R.attr.heightRatio}}) {
            // Each pass builds a view with ratio flag 1 or 2 and a ratio of 0.5 on the matching
            // side, bounded by the player.
            final AspectRatioImageView view = new AspectRatioImageView(activity,
                    Robolectric.buildAttributeSet()
                            .addAttribute(R.attr.aspectRatioFlags, String.valueOf(mode[0]))
                            .addAttribute(R.attr.ancestorId, "@id/player")
                            .addAttribute(mode[1], "0.5").build());
            view.setImageResource(R.drawable.artwork_placeholder);
            // Added to the player so the ancestorId lookup can find the player among the view's
            // parents.
            player.addView(view);
            view.measure(size, size);
            // In both modes 0.5 of 400 gives 200 on the driven side, and the square placeholder
            // makes the other side 200 too.
            assertEquals(200, view.getMeasuredWidth());
            assertEquals(200, view.getMeasuredHeight());
        }
    }
}
