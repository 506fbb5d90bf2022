/*
 * Robolectric tests that run whole cache jobs against an HttpServer on the loopback address. The
 * server answers every path with 200 and the AUDIO bytes, typed text/html when the path ends in
 * .html and audio/mpeg otherwise. The receiver keeps the action of each DOWNLOADED,
 * ALREADY_IN_CACHE, ERROR, SAVED or LOADED broadcast with the prefix cut off. start() clears that
 * list before each intent, so an assert sees only the broadcasts of the latest job. tearDown stops
 * the server, resets the device, unregisters the receiver and clears the maps registered as a, b
 * and other.
 */
package com.melledex.songs.ikhits;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService's download, save, load, merge and other-cache jobs, run through
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater against a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServicesTest {
    private static final String PREFIX = "com.melledex.songs.ikhits.";
    private static final String EXTRA = PREFIX + "extra.";
    /**
     * 15 bytes; they are sent with that length and compared with the downloaded file.
     */
    private static final byte[] AUDIO = "ID3 audio bytes".getBytes();

    private final List<String> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Cutting PREFIX turns PREFIX + "AudioCache.broadcast.SAVED" into
            // "AudioCache.broadcast.SAVED".
            received.add(intent.getAction().substring(PREFIX.length()));
        }
    };
    private Application context;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, read back into base below; backlog 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html" : "audio/mpeg");
            // Passing the length sends Content-Length 15, so the body has a known size.
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "SAVED", "LOADED"})
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        // The filter lists CATEGORY_DEFAULT so it matches broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        Device.reset();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        for (String name : new String[] {"a", "b", "other"})
            AudioCacheService.registerCacheMap(name, null);
    }

    private static Intent action(String name) {
        // An explicit component, so each action intent reaches AudioCacheService.
        return new Intent(PREFIX + "AudioCache.action." + name, null, RuntimeEnvironment.getApplication(),
                AudioCacheService.class);
    }

    /** Starts the intent, runs the device and returns the live AudioCacheService. */
    private AudioCacheService start(Intent intent) {
        // Cleared first so broadcasts from earlier jobs don't count.
        received.clear();
        context.startService(intent);
        Device.run();
        return Device.get(AudioCacheService.class);
    }

    private AudioCacheService download(String uri) {
        return start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
    }

    @Test
    public void downloadFillsFileAndAutoplaysThenIsAlreadyInCache() throws Exception {
        final String uri = base + "song.mp3";
        final PendingIntent play = PendingIntent.getBroadcast(context, 0, new Intent("play"),
                PendingIntent.FLAG_IMMUTABLE);
        final AudioCacheService service = start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        assertTrue(received.contains("AudioCache.broadcast.DOWNLOADED"));
        assertTrue(service.isDownloaded(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getPath(uri)).toPath()));
        // The first broadcast the shadow recorded on the application context is the autoplay
        // intent firing.
        assertEquals("play", shadowOf(context).getBroadcastIntents().get(0).getAction());

        // A second request for a downloaded URI sends only ALREADY_IN_CACHE, and the service
        // leaves the foreground.
        download(uri);
        assertEquals(List.of("AudioCache.broadcast.ALREADY_IN_CACHE"), received);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerAndMissingCacheFileAreErrors() {
        final String uri = base + "login.html";
        // The .html answer comes typed text/html: one ERROR, no entry marked downloaded and no
        // file at its path.
        final AudioCacheService service = download(uri);
        assertEquals(List.of("AudioCache.broadcast.ERROR"), received);
        assertFalse(service.isDownloaded(uri));
        assertFalse(new File(service.getPath(uri)).exists());

        // Loading a cache file that was never written sends ERROR.
        start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing"));
        assertEquals(List.of("AudioCache.broadcast.ERROR"), received);

        // Failing after a switch to a cache file without it still ends the download.
        service.switchToCache("a", false);
        // The download is queued under a and runs after the switch to b. The asserts show it stops
        // pending, leaves the foreground and adds no entry to b.
        service.queueDownload(uri);
        service.switchToCache("b", false);
        Device.run();
        assertFalse(service.isPendingDownload(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.contains(uri));
    }

    @Test
    public void savedCacheIsLoadedByNewInstance() {
        final String uri = base + "song.mp3";
        start(action("START")).switchToCache("a", false);
        // Downloaded while a is current, then saved; SAVE_CACHE answers with SAVED alone.
        download(uri);
        start(action("SAVE_CACHE"));
        assertEquals(List.of("AudioCache.broadcast.SAVED"), received);

        Device.reset();
        // Resetting the device and dropping a's registered map makes the new instance read a from
        // its file, which sends LOADED.
        AudioCacheService.registerCacheMap("a", null);
        final AudioCacheService service = start(action("START"));
        service.switchToCache("a", false);
        Device.run();
        assertEquals(List.of("AudioCache.broadcast.LOADED"), received);
        assertTrue(service.isDownloaded(uri));
    }

    @Test
    public void downloadForAnotherCacheEndsInThatFile() throws Exception {
        final String uri = base + "song.mp3";
        final AudioCacheService service = start(action("START"));
        service.switchToCache("a", false);
        service.queueDownload(uri);
        // The switch happens before the queued download runs.
        service.switchToCache("b", false);
        Device.run();
        assertFalse(service.contains(uri));
        final AudioCacheMap saved = new AudioCacheMap(10, null);
        // A fresh map reading file a shows the result was written there, with a path in the shared
        // cache directory, and not added to b.
        saved.readFrom(context.openFileInput("a"));
        assertTrue(saved.isDownloaded(uri));
        assertEquals(service.getCurrentCacheDir() + "/song.mp3", saved.getPath(uri));
    }

    @Test
    public void mergeAndDeleteLoadMergesOtherFile() throws Exception {
        final AudioCacheService service = start(action("START"));
        service.switchToCache("a", false);
        service.setDownloaded("mine", true);
        final AudioCacheMap other = new AudioCacheMap(10, null);
        other.setDownloaded("theirs", true);
        // The other map is written as private file "other" for the loader to pick up.
        try (OutputStream out = context.openFileOutput("other", Context.MODE_PRIVATE)) {
            other.writeTo(out);
        }
        // AudioCacheLoader is started directly with MERGE_AND_DELETE; afterwards the live map
        // holds both keys and the file is gone.
        start(new Intent(context, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertTrue(received.contains("AudioCache.broadcast.LOADED"));
        assertTrue(service.isDownloaded("mine") && service.isDownloaded("theirs"));
        assertFalse(context.getFileStreamPath("other").exists());
    }
}
