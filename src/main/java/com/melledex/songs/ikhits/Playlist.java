package com.melledex.songs.ikhits;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its details and its tracks. Storage loads and saves one in the app's private files;
 * Expander builds one from track arrays.
 */
public class Playlist
{
    public String id;
    public String title;
    public String description;
    public String artist;
    public String genre;
    public String artwork;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title)
    {
        this.id = id;
        this.title = title;
    }

    /**
     * Makes the playlist that the storage loaded.
     */
    public Playlist(Storage storage, Context context)
    {
        // Call this only once storage.playlist is set, after a FINISHED load or from the saving
        // constructor. Otherwise this throws. The tracks list is new, but the AudioItem objects
        // are shared.
        this(storage.playlist.id, storage.playlist.title);
        description = storage.playlist.description;
        artist = storage.playlist.artist;
        genre = storage.playlist.genre;
        artwork = storage.playlist.artwork;
        tracks.addAll(storage.playlist.tracks);
    }

    /**
     * Loads a playlist from, or saves one to, a private file as JSON with the time of saving.
     */
    public static class Storage
    {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /** Set to CANCELLED by the manager from another thread. */
        public volatile State state = State.PENDING;
        /** Time the file was saved, in milliseconds. */
        public long timestamp;
        private Playlist playlist;

        /** Storage to load into. */
        public Storage()
        {
        }

        /** Storage to save the given playlist. */
        public Storage(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException, content that can't be
         * parsed ends in FAILED.
         */
        public void load(Context context, String filename) throws IOException
        {
            // Any earlier state is overwritten, including CANCELLED.
            state = State.RUNNING;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename))
            {
                final byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; )
                    bytes.write(buffer, 0, n);
            }
            try
            {
                // Decoded as UTF-8, matching how save encodes.
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // "id", "tracks", "timestamp" and each track's object are required, and a missing
                // one ends in FAILED. Other fields load as null when absent.
                final Playlist loaded = new Playlist(json.getString("id"), json.optString("title", null));
                loaded.description = json.optString("description", null);
                loaded.artist = json.optString("artist", null);
                loaded.genre = json.optString("genre", null);
                loaded.artwork = json.optString("artwork", null);
                final JSONArray items = json.getJSONArray("tracks");
                for (int i = 0; i < items.length(); i++)
                {
                    final JSONObject item = items.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(item.optString("path", null),
                            item.optString("title", null), item.optString("description", null),
                            item.optString("trackType", null)));
                }
                // Nothing is assigned until every required value has parsed, so a FAILED load
                // keeps the previous playlist and timestamp.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                // A cancel that arrives during the load stays CANCELLED, yet the loaded playlist
                // is still kept.
                if (state == State.RUNNING)
                    state = State.FINISHED;
            }
            catch (JSONException e)
            {
                // Only JSON errors land here. An IOException from reading propagates with the
                // state left RUNNING.
                state = State.FAILED;
            }
        }

        /**
         * Writes the playlist and the time of saving to the file.
         */
        public void save(Context context, String filename) throws IOException
        {
            state = State.RUNNING;
            // Set before writing, so the timestamp changes even if the write then fails.
            timestamp = System.currentTimeMillis();
            final byte[] bytes;
            try
            {
                final JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                // Putting a null value removes the key, so a null field is saved as an absent key
                // and loads back as null.
                json.put("description", playlist.description);
                json.put("artist", playlist.artist);
                json.put("genre", playlist.genre);
                json.put("artwork", playlist.artwork);
                json.put("timestamp", timestamp);
                final JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks)
                    items.put(new JSONObject().put("path", track.path).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                json.put("tracks", items);
                bytes = json.toString().getBytes(StandardCharsets.UTF_8);
            }
            catch (JSONException e)
            {
                // Wrapped so callers handle a single exception type.
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces the whole file. If this write throws, the state stays RUNNING.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                out.write(bytes);
            }
            // A cancel during the save is overwritten with FINISHED.
            state = State.FINISHED;
        }
    }

    /**
     * Builds a playlist from track arrays; a cancel stops adding tracks.
     */
    public static class Expander
    {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        /** Cancelled by the manager from another thread. */
        public volatile State state = State.PENDING;
        public String description;
        public String artist;
        public String genre;
        public String artwork;
        private final Playlist playlist;

        public Expander(String id, String title)
        {
            playlist = new Playlist(id, title);
        }

        /**
         * Adds one track per index of the arrays.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes)
        {
            // Only PENDING moves to RUNNING, so a cancel made before this call adds no tracks.
            if (state == State.PENDING)
                state = State.RUNNING;
            // The length of files sets the count, so the other arrays must be at least as long. A
            // cancel stops at the next track and keeps those already added.
            for (int i = 0; i < files.length && !isCancelled(); i++)
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            return this;
        }

        /**
         * @return The playlist with the expander's details and the tracks added.
         */
        public Playlist build()
        {
            // Details are copied at build time. build returns the same playlist object each call,
            // with the current fields copied again.
            playlist.description = description;
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.artwork = artwork;
            // A cancelled expander still returns the tracks added so far.
            if (!isCancelled())
                state = State.FINISHED;
            return playlist;
        }

        public void cancel()
        {
            state = State.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }
    }
}
