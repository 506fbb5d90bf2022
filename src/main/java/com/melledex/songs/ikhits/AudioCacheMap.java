package com.melledex.songs.ikhits;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: CacheItems keyed by track URI, least recently used first. Past its capacity
 * it evicts the least recently used entry and deletes that entry's file. All methods are
 * synchronized, since the service's main thread and the cache services' workers share a map.
 */
public class AudioCacheMap
{
    /**
     * Told the outcome of deleting an evicted entry's file.
     */
    public interface EvictionListener
    {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Placeholder map shared until a service makes its own.
     */
    static AudioCacheMap defaultMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);

    /**
     * Each listener is copied to a local before its null check, so clearing it from another thread
     * cannot cause a null call.
     */
    volatile StatusCallback statusListener;
    volatile EvictionListener evictionListener;

    private final int capacity;
    // Access-ordered, so the eldest entry is the least recently used one.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
        {
            // This check runs after every put, so at most one entry goes per put. With capacity 3,
            // adding a fourth key evicts the least recently used one.
            if (size() <= capacity)
                return false;

            // Eviction happens inside put, under this map's lock, and deletes the file right away.
            evict(eldest.getKey(), eldest.getValue());
            return true;
        }
    };

    public AudioCacheMap(int capacity, EvictionListener listener)
    {
        this.capacity = capacity;
        this.evictionListener = listener;
    }

    /**
     * Deletes the file of an evicted entry, when it has one on disk, and reports the outcome.
     */
    private void evict(String key, CacheItem item)
    {
        // An entry with no file name has nothing to delete, and the listener is told only when a
        // file existed.
        if (item.filename.length() <= 0)
            return;

        File file = new File(getCacheDirectory(), item.filename);
        if (file.exists())
        {
            boolean success = file.delete();
            EvictionListener listener = evictionListener;
            if (listener != null)
                listener.onFileDeleted(key, file.getPath(), success);
        }
    }

    /**
     * The entry for key, added when it is not in the map.
     */
    private CacheItem item(String key)
    {
        // Callers hold the lock; adding an entry here can evict another one.
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Callers hold the lock, so the status listener runs under it.
     */
    private void statusChanged(String key, CacheItem.Status status)
    {
        StatusCallback listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public synchronized void setStatus(String key, CacheItem.Status status)
    {
        item(key).status = status;
        statusChanged(key, status);
    }

    public synchronized void setProgressWithStatus(String key, int percent, CacheItem.Status status)
    {
        CacheItem item = item(key);
        item.progress = percent;
        item.status = status;
        statusChanged(key, status);
    }

    public synchronized void setProgress(String key, int percent)
    {
        // Unlike the status setters, this notifies no listener.
        item(key).progress = percent;
    }

    public synchronized void setDownloaded(String key, boolean downloaded)
    {
        item(key).downloaded = downloaded;
    }

    public synchronized void setFilename(String key, String filename)
    {
        item(key).filename = filename;
    }

    /**
     * The entry for key, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // A fresh default comes back each time, so changing it never reaches the map.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key)
    {
        return items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) && item.downloaded;
    }

    /**
     * The entry's file name, or empty when it has none.
     */
    public synchronized String getFilename(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) ? item.filename : "";
    }

    /**
     * The cache directory plus the entry's file name, or empty when it has no file name.
     */
    public synchronized String getPath(String key)
    {
        // This is reentrant: getFilename takes the lock this thread already holds.
        String filename = getFilename(key);
        return (filename.length() > 0) ? new File(getCacheDirectory(), filename).getPath() : "";
    }

    /**
     * The "ikhits" folder in the public music directory.
     */
    public static String getCacheDirectory()
    {
        // Every map resolves files against this single shared folder.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "ikhits").getPath();
    }

    /**
     * A file name for the URI, from its last path segment, that no other entry uses: a taken
     * name gets a counter before its extension ("song-1.mp3").
     */
    public synchronized String generateFilename(String uri)
    {
        // For a URI ending "song.mp3" whose name another key uses, the result is "song-1.mp3",
        // then "song-2.mp3" if that is taken too. This key's own current name never counts as
        // taken.
        String name = Uri.parse(uri).getLastPathSegment();
        if ((name == null) || (name.length() <= 0))
            name = "track";

        int dot = name.lastIndexOf('.');
        // A leading dot, as in ".cfg", is not treated as an extension, so the result is ".cfg-1".
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";

        String filename = name;
        for (int counter = 1; isUsedByOther(uri, filename); ++counter)
            filename = base + "-" + counter + extension;

        return filename;
    }

    private boolean isUsedByOther(String key, String filename)
    {
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            if (entry.getValue().filename.equals(filename) && !entry.getKey().equals(key))
                return true;
        }
        return false;
    }

    /**
     * Copies the other map's entries into this one; where both hold a key, the other's wins.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        // Copied under the other map's lock first, so the two locks are never held together.
        List<Map.Entry<String, CacheItem>> entries = other.copyEntries();
        // Entries are put one by one in the other map's order, so they end up most recent, and
        // capacity evictions (with file deletion) apply.
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : entries)
                items.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Copies of the entries, least recently used first.
     */
    private synchronized List<Map.Entry<String, CacheItem>> copyEntries()
    {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<Map.Entry<String, CacheItem>>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            // These are copies, so a merged map never shares mutable items with its source.
            CacheItem copy = new CacheItem();
            copy.status = item.status;
            copy.progress = item.progress;
            copy.downloaded = item.downloaded;
            copy.filename = item.filename;
            entries.add(new AbstractMap.SimpleEntry<String, CacheItem>(entry.getKey(), copy));
        }
        return entries;
    }

    /**
     * Writes all entries as a JSON array, least recently used first, and closes the stream.
     */
    public void writeTo(OutputStream out) throws IOException
    {
        JSONArray array = new JSONArray();
        try
        {
            // The snapshot is taken under the lock; the JSON is built without holding it.
            for (Map.Entry<String, CacheItem> entry : copyEntries())
            {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("filename", item.filename)
                        .put("downloaded", item.downloaded)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }

        // The stream is closed here even though callers also close it.
        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    /**
     * Reads entries written by writeTo into this map, replacing entries with the same key.
     * Malformed content throws an IOException.
     */
    public void readFrom(InputStream in) throws IOException
    {
        // The whole stream is buffered before parsing. The stream is left open; the caller closes
        // it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; )
            bytes.write(buffer, 0, count);

        try
        {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            // The lock is held only while entries are inserted. A bad element midway leaves the
            // earlier elements already inserted.
            synchronized (this)
            {
                for (int i = 0; i < array.length(); ++i)
                {
                    JSONObject object = array.getJSONObject(i);
                    CacheItem item = new CacheItem();
                    item.filename = object.getString("filename");
                    item.downloaded = object.getBoolean("downloaded");
                    // An unknown name throws IllegalArgumentException, which is reported as an
                    // IOException.
                    item.status = CacheItem.Status.valueOf(object.getString("status"));
                    item.progress = object.getInt("progress");
                    items.put(object.getString("key"), item);
                }
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            throw new IOException(e);
        }
    }
}
