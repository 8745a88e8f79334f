/*
 * Every write path goes through item, which creates an entry on first use inside the map's lock,
 * so setting a status, progress or path on an unknown URI adds an entry and can trigger eviction.
 * Eviction runs inside the LinkedHashMap's own insertion hook, deleting the evicted file and
 * reporting to the optional MapListener. StatusListener hears only setStatus calls. read builds a
 * map from the JSON array written by write, passing every entry through the same item path.
 */
package com.garbenor.lagu_pramuka_offline;

import android.content.Context;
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
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache entries by source URI, eldest first. Past its capacity the eldest entry is dropped and its
 * file deleted. Read and written as JSON in the app's private files.
 */
public class AudioCacheMap {

    /**
     * Called only for an evicted entry whose path is non-empty and whose file exists, with whether
     * File.delete succeeded.
     */
    public interface MapListener {
        void onFileDeleted(String fromUri, String path, boolean succeeded);
    }

    /**
     * Capacity zero: each put is followed at once by eviction of that same entry, so this map
     * stays empty and item on it returns an entry that is not kept.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Optional; setStatus copies it to a local before the null check and the call.
     */
    StatusListener statusListener;
    MapListener mapListener;
    private final Map<String, CacheItem> items;

    /**
     * Capacity counts entries, not bytes. The LinkedHashMap keeps insertion order, so updating an
     * existing URI does not move it; with capacity 2, adding a third URI evicts the first one
     * added.
     */
    public AudioCacheMap(final int capacity, MapListener mapListener) {
        this.mapListener = mapListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                // filePath starts as the empty string, so an entry never given a path skips both
                // the delete and the listener.
                String path = eldest.getValue().filePath;
                File file = new File(path);
                if (path.length() > 0 && file.exists()) {
                    boolean deleted = file.delete();
                    MapListener listener = AudioCacheMap.this.mapListener;
                    if (listener != null) {
                        listener.onFileDeleted(eldest.getKey(), path, deleted);
                    }
                }
                // The entry is removed even when its file could not be deleted.
                return true;
            }
        };
    }

    /**
     * Recomputed on each call under the shared Music directory; nothing here creates it.
     */
    public String getDirectory() {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, "AudioCache").getAbsolutePath();
    }

    // Gets the entry of this URI, adding it when there is none.
    private synchronized CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem(fromUri);
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * Never null: an unknown URI gets a fresh empty entry that is not added to the map, so changes
     * made to it are lost.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.downloaded;
    }

    public synchronized String getFilePath(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown URI gives the empty string, not null.
        return item != null ? item.filePath : "";
    }

    /**
     * Linear scan in insertion order; the first matching entry wins and "" means no match. Passing
     * "" matches the first entry that has no path yet.
     */
    public synchronized String getSourceUri(String filePath) {
        for (CacheItem item : items.values()) {
            if (item.filePath.equals(filePath)) {
                return item.sourceUri;
            }
        }
        return "";
    }

    /**
     * Not synchronized: the entry is found or created under the lock, but the status write and the
     * listener call happen outside it, on the caller's thread.
     */
    public void setStatus(String fromUri, CacheItem.Status status) {
        item(fromUri).status = status;
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    /**
     * Progress is set first, so a listener that reads the entry on the status change already sees
     * the new percent.
     */
    public void setStatus(String fromUri, int percent, CacheItem.Status status) {
        setProgress(fromUri, percent);
        setStatus(fromUri, status);
    }

    public void setProgress(String fromUri, int percent) {
        item(fromUri).progress = percent;
    }

    public void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    public void setFilePath(String fromUri, String filePath) {
        item(fromUri).filePath = filePath;
    }

    /**
     * A file in getDirectory named by a hash of the whole URI, then its last path segment, so that
     * URIs ending alike get files of their own and one URI always gets the same file.
     */
    public String createFilePath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        // A name-based (version 3) UUID made from an MD5 hash of the URI's UTF-8 bytes.
        String hash = UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getDirectory(), name == null ? hash : hash + "-" + name).getAbsolutePath();
    }

    /**
     * Takes every entry of the other map; where both have the URI, the other map's entry wins.
     */
    public synchronized void merge(AudioCacheMap other) {
        // putAll inserts entry by entry, so when the total passes capacity, this map's eldest
        // entries are evicted and their files deleted. The CacheItem objects are shared with the
        // other map, not copied.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * openFileInput throws FileNotFoundException when the file is absent; malformed JSON, a
     * missing key or an unknown status name surface as an IOException wrapping the cause.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        // The map has no MapListener, so if the file holds more entries than defaultCacheSize,
        // eviction during the read deletes the eldest entries' files without any report.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray entries = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                CacheItem item = map.item(entry.getString("uri"));
                item.filePath = entry.getString("path");
                item.downloaded = entry.getBoolean("downloaded");
                // Status is stored by enum name, so renaming a Status constant makes older files
                // fail to load.
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.progress = entry.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Written under the map's lock, so entries cannot change mid-serialization; openFileOutput
     * with MODE_PRIVATE replaces the whole file.
     */
    synchronized void write(Context context, String filename) throws IOException {
        JSONArray entries = new JSONArray();
        try {
            for (CacheItem item : items.values()) {
                entries.put(new JSONObject().put("uri", item.sourceUri).put("path", item.filePath)
                        .put("downloaded", item.downloaded).put("status", item.status.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(entries.toString().getBytes("UTF-8"));
        }
    }
}
