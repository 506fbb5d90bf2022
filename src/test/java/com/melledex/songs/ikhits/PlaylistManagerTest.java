/*
 * Drives the playlist manager through Device and checks its results through the local broadcasts
 * it sends, which a receiver registered in setUp collects into a list. start() clears that list,
 * starts one request, runs the device until idle and returns the last broadcast. The current
 * playlist and AudioService's playlist are static, so setUp clears both, and tearDown resets
 * Device so no service instance outlives a test. The cancel test calls the service by hand to fix
 * the order of its steps.
 */
package com.melledex.songs.ikhits;

import static com.melledex.songs.ikhits.Audio509316_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist manager's LOAD, EXPAND, SAVE and CANCEL requests, read from its broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Keeps broadcasts in the order they were delivered; they arrive only when the main looper
     * runs.
     */
    private final List<Intent> received = new ArrayList<>();
    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Static state from an earlier test would otherwise leak into this one.
        setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(BROADCAST_PREFIX + name);
        // A filter rejects an intent carrying any category the filter lacks, so the default
        // category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        Device.reset();
    }

    private Intent action(String name, String filename) {
        // The explicit component is required, because Device finds the service class from the
        // component's class name.
        return new Intent(getActionPrefix() + "action." + name, null, context,
                Audio509316_PlaylistManager.class).putExtra(EXTRA_FILENAME, filename);
    }

    /** Starts the intent and returns the last broadcast, asserting its action. */
    private Intent start(Intent intent, String broadcast) {
        // get(size - 1) throws if the request sent no broadcast, which fails the test.
        received.clear();
        context.startService(intent);
        Device.run();
        final Intent last = received.get(received.size() - 1);
        assertEquals(BROADCAST_PREFIX + broadcast, last.getAction());
        return last;
    }

    @Test
    public void expandSavesAndLoadGivesBackTheTracks() {
        // Expanding needs a current playlist; without one it fails, as
        // expandAndSaveWithoutPlaylistFail shows.
        setCurrentPlaylist(new Playlist("master", "Hits"));
        start(action("EXPAND", "list.json").putExtra(EXTRA_FILES_RES_ID, R.array.track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true), "PLAYLIST_SAVED");
        // With the save flag set, the EXPANDED broadcast comes first and SAVED last.
        assertEquals(BROADCAST_PREFIX + "PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals("master", received.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertTrue(context.getFileStreamPath("list.json").exists());
        assertEquals("/sdcard/Music/track2.mp3", AudioService.getPlaylist().tracks.get(1).path);

        // Both are cleared so the load must rebuild the playlist from the saved file.
        setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        final Intent loaded = start(createLoadIntent(context, "list.json"), "PLAYLIST_LOADED");
        assertEquals("master", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, readStatus(context));
        final List<AudioItem> tracks = AudioService.getPlaylist().tracks;
        assertEquals(2, tracks.size());
        final AudioItem track = tracks.get(1);
        assertEquals("/sdcard/Music/track2.mp3|Track 2|Second track|file",
                track.path + "|" + track.title + "|" + track.description + "|" + track.trackType);
        // The load sets AudioService's playlist and the current playlist to the same object.
        assertSame(AudioService.getPlaylist(), getCurrentPlaylist());
    }

    @Test
    public void loadFailures() throws Exception {
        // A missing file gives NOT_FOUND, a blank name an ERROR broadcast, and unparseable content
        // ERROR_LOADING.
        assertEquals("NOT_FOUND", start(createLoadIntent(context, "none.json"),
                "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA_STATUS));
        assertEquals("ERROR_LOADING", start(createLoadIntent(context, ""), "ERROR")
                .getStringExtra(EXTRA_STATUS));
        try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes("UTF-8"));
        }
        assertEquals("ERROR_LOADING", start(createLoadIntent(context, "bad.json"),
                "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA_STATUS));
        // A failed load leaves neither a loading status nor a playlist behind.
        assertFalse(isLoading(context));
        assertNull(AudioService.getPlaylist());
    }

    @Test
    public void expandAndSaveWithoutPlaylistFail() {
        // setUp left no current playlist, so both requests fail and no file is written.
        assertEquals("ERROR_EXPANDING", start(action("EXPAND", "list.json"), "ERROR")
                .getStringExtra(EXTRA_STATUS));
        assertEquals("ERROR_SAVING", start(action("SAVE", "list.json"), "ERROR")
                .getStringExtra(EXTRA_STATUS));
        assertFalse(context.getFileStreamPath("list.json").exists());
    }

    @Test
    public void loadAndExpandAfterCancelAreCancelled() throws Exception {
        // The file exists, so the load can only be stopped by the cancel.
        new Playlist.Storage(new Playlist("p", "Saved")).save(context, "list.json");
        // Built outside Device, so each step runs on this thread in the written order.
        final Audio509316_PlaylistManager manager
                = Robolectric.buildService(Audio509316_PlaylistManager.class).create().get();
        manager.onStartCommand(action("CANCEL", null), 0, 1);
        manager.onHandleIntent(createLoadIntent(context, "list.json"));
        // Delivers the queued local broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertEquals(BROADCAST_PREFIX + "ERROR", received.get(0).getAction());
        assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(EXTRA_STATUS));

        received.clear();
        // The cancel still holds with a playlist set, so expanding is cancelled and that status is
        // stored.
        setCurrentPlaylist(new Playlist("master", "Hits"));
        manager.onHandleIntent(action("EXPAND", "list.json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA_STATUS));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(context));
    }

    @Test
    public void statusIsReadFromStore() {
        // With nothing stored, the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(context));
        // The preferences name is the action prefix without its last character.
        final String prefs = getActionPrefix().substring(0, getActionPrefix().length() - 1);
        context.getSharedPreferences(prefs, 0).edit().putString("STATUS", "EXPANDING").commit();
        // EXPANDING counts as both loading and saving; LOADING counts only as loading.
        assertTrue(isLoading(context) && isSaving(context));
        context.getSharedPreferences(prefs, 0).edit().putString("STATUS", "LOADING").commit();
        assertTrue(isLoading(context));
        assertFalse(isSaving(context));
    }
}
