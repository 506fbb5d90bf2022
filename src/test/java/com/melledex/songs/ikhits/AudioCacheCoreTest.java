/*
 * Robolectric tests of the audio cache service and its map. setUp collects every DELETED local
 * broadcast, starts the service with START and keeps the live instance that Device.get returns.
 * downloaded() fakes a finished download by filling a map entry and creating an empty file at its
 * path. Tests then drive the service by intents, direct calls or its binder, and check files, map
 * answers and DELETED broadcasts. The last two tests use a map on its own.
 */
package com.melledex.songs.ikhits;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The cache core through AudioCacheService: delete, offline download, eviction, binder queries;
 * and the map's file name and merge rules.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheCoreTest {
    private static final String P = "com.melledex.songs.ikhits.";
    private static final String URI = "http://host/music/song.mp3";
    /**
     * DELETED broadcasts in the order received; tests read their FROM_URI or TO_PATH extras.
     */
    private final List<Intent> deleted = new ArrayList<>();
    private Context context;
    private AudioCacheService service;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.DELETED");
        // Listing CATEGORY_DEFAULT lets the filter match broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                deleted.add(intent);
            }
        }, filter);
        context.startService(start("START"));
        Device.run();
        service = Device.get(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        Device.reset();
        AudioCacheService.registerCacheMap("small", null);
    }

    private Intent start(String action) {
        // Every action intent carries URI as FROM_URI, START included.
        return new Intent(P + "AudioCache.action." + action, null, context, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", URI);
    }

    /** Records key as downloaded to a file named name that exists in the cache directory. */
    private File downloaded(AudioCacheMap map, String key, String name) throws Exception {
        // The file name is set before getPath is asked for it, and mkdirs creates the cache
        // directory when needed, so createNewFile can make an empty file there.
        map.setFilename(key, name);
        map.setDownloaded(key, true);
        final File file = new File(map.getPath(key));
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    @Test
    public void deleteIntentRemovesTheFileAndBroadcastsDeleted() throws Exception {
        final File file = downloaded(service.cacheMap, URI, "song.mp3");
        context.startService(start("DELETE"));
        Device.run();
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(URI));
        // One DELETE leaves neither file nor entry and sends one DELETED naming URI.
        assertEquals(URI, deleted.get(0).getStringExtra(P + "extra.FROM_URI"));

        // The service is destroyed while a delete still runs.
        downloaded(service.cacheMap, URI, "song.mp3");
        // This delete is started by a direct call and the device is reset before running; the
        // asserts show the deletion still finishes with a second DELETED.
        assertTrue(service.deleteDownload(URI));
        Device.reset();
        Device.run();
        assertFalse(file.exists());
        assertEquals(2, deleted.size());
    }

    @Test
    public void downloadWithoutNetworkReturnsFalse() {
        final ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        // The active network reads as disconnected Wi-Fi, so download returns false and no entry
        // is added.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));
        assertFalse(service.download(URI, false, false, null));
        assertFalse(service.contains(URI));
    }

    @Test
    public void entryEvictedPastCapacityLosesItsFileAndIsBroadcast() throws Exception {
        // A map with capacity 1: queueing a second key evicts URI's entry.
        final AudioCacheMap small = new AudioCacheMap(1, null);
        AudioCacheService.registerCacheMap("small", small);
        service.switchToCache("small", false);
        final File file = downloaded(small, URI, "song.mp3");
        small.setStatus("http://host/other.mp3", CacheItem.Status.QUEUED);
        // Idling the main looper runs the eviction's file removal and its broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(small.contains(URI));
        // The eviction's DELETED carries the removed file's path as TO_PATH.
        assertEquals(file.getPath(), deleted.get(0).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundServiceAnswersQueries() throws Exception {
        // onBind returns a ServiceBinder; the cast to its generic type is unchecked, hence the
        // suppression.
        final AudioCacheService bound =
                ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        final File file = downloaded(service.cacheMap, URI, "song.mp3");
        assertTrue(bound.contains(URI));
        assertTrue(bound.isDownloaded(URI));
        assertEquals("song.mp3", bound.getFilename(URI));
        assertEquals(file.getPath(), bound.getPath(URI));
        assertEquals(file.getParent(), bound.getCurrentCacheDir());
        final String unknown = "http://host/unknown.mp3";
        assertFalse(bound.contains(unknown));
        assertFalse(bound.isDownloaded(unknown));
        // An unknown key gets an item that is not downloaded rather than null, and empty strings
        // for path and name.
        assertFalse(bound.getItem(unknown).downloaded);
        assertEquals("", bound.getPath(unknown));
        assertEquals("", bound.getFilename(unknown));
    }

    @Test
    public void generatedNamesAreUniqueInTheMapAndKeepTheExtension() {
        final AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFilename(URI, map.generateFilename(URI));
        // The name comes from the URI's last path segment. The key that already owns song.mp3 gets
        // it back, while another key with that segment gets -1 before the extension.
        assertEquals("song.mp3", map.generateFilename(URI));
        assertEquals("song-1.mp3", map.generateFilename("http://other/song.mp3"));
    }

    @Test
    public void mergeKeepsTheOtherMapsEntryForSharedKeys() {
        final AudioCacheMap map = new AudioCacheMap(10, null);
        final AudioCacheMap other = new AudioCacheMap(10, null);
        map.setFilename(URI, "old.mp3");
        map.setFilename("a", "a.mp3");
        other.setFilename(URI, "new.mp3");
        map.mergeFrom(other);
        // For a key in both maps the other map's name wins; keys only in this map stay.
        assertEquals("new.mp3", map.getFilename(URI));
        assertEquals("a.mp3", map.getFilename("a"));
    }
}
