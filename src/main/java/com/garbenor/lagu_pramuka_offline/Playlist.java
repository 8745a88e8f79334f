/*
 * Holds a playlist's metadata and tracks, produced in two ways: PlaylistFile loads or saves its
 * JSON form in private storage, and PlaylistExpander fills a fresh Playlist from parallel arrays.
 * Each carries a volatile state that another thread can set to CANCELLED. Their work checks it at
 * the start or between tracks, and sets the final LOADED or EXPANDED only when the state is not
 * CANCELLED. The public constructor copies a loaded PlaylistFile's fields into a new Playlist that
 * shares its Track objects.
 */
package com.garbenor.lagu_pramuka_offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistFile reads and writes it as JSON in the app's private files;
 * PlaylistExpander builds one from arrays of track data.
 */
public class Playlist {
    String id;
    String title;
    String artist;
    String album;
    String artwork;
    String genre;
    /**
     * Final and filled in place; a copy made by the public constructor gets its own list holding
     * the same Track objects.
     */
    final List<Track> tracks = new ArrayList<>();

    private Playlist() {
    }

    /**
     * Requires a PlaylistFile whose playlist has been set by load or by its constructor; otherwise
     * reading loaded's fields throws NullPointerException.
     */
    public Playlist(final PlaylistFile playlistFile, final Context context) {
        final Playlist loaded = playlistFile.playlist;
        id = loaded.id;
        title = loaded.title;
        artist = loaded.artist;
        album = loaded.album;
        artwork = loaded.artwork;
        genre = loaded.genre;
        tracks.addAll(loaded.tracks);
    }

    public static class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(final String file, final String title, final String description,
              final String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public static class PlaylistFile {
        enum LoadState { PENDING, RUNNING, CANCELLED, FAILED, LOADED }

        volatile LoadState state = LoadState.PENDING;
        /**
         * Set from the JSON by load, or to the current time in milliseconds by save.
         */
        long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(final Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no file of that name. Content that is not a
         * playlist sets FAILED.
         */
        void load(final Context context, final String fileName) throws IOException {
            // A cancel before load starts skips all work, and the state stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A missing file makes openFileInput throw FileNotFoundException, which propagates and
            // leaves the state at RUNNING.
            try (InputStream in = context.openFileInput(fileName)) {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                final Playlist loaded = new Playlist();
                // timestamp and tracks are required, and a missing one ends in FAILED; the text
                // fields use optString and become "" when absent. timestamp is set before the rest
                // is parsed, so it keeps the file's value even when the load then fails.
                timestamp = json.getLong("timestamp");
                loaded.id = json.optString("id");
                loaded.title = json.optString("title");
                loaded.artist = json.optString("artist");
                loaded.album = json.optString("album");
                loaded.artwork = json.optString("artwork");
                loaded.genre = json.optString("genre");
                final JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.optString("file"), track.optString("title"),
                            track.optString("description"), track.optString("type")));
                }
                // Replaced only after all of the JSON has parsed, so a FAILED load keeps any
                // earlier playlist.
                playlist = loaded;
            } catch (final JSONException e) {
                state = LoadState.FAILED;
                return;
            }
            // A cancel during the read leaves CANCELLED in place even though playlist has already
            // been replaced.
            if (!isCancelled()) {
                state = LoadState.LOADED;
            }
        }

        /**
         * Requires playlist to be set. org.json's put drops a key whose value is null, so a null
         * field is left out of the JSON and a later load reads it back as "".
         */
        void save(final Context context, final String fileName) throws IOException {
            timestamp = System.currentTimeMillis();
            final JSONObject json = new JSONObject();
            try {
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("artist", playlist.artist);
                json.put("album", playlist.album);
                json.put("artwork", playlist.artwork);
                json.put("genre", playlist.genre);
                final JSONArray tracks = new JSONArray();
                for (final Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                json.put("tracks", tracks);
            } catch (final JSONException e) {
                throw new IOException(e);
            }
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes("UTF-8"));
            }
        }
    }

    public static class PlaylistExpander {
        enum ExpandState { PENDING, RUNNING, CANCELLED, EXPANDED }

        volatile ExpandState state = ExpandState.PENDING;
        /**
         * Copied into the playlist only by build, so these may be set at any time before it.
         */
        String artist;
        String album;
        String artwork;
        String genre;
        /**
         * Built in place: build returns this same object each time, so tracks added after build
         * appear in the playlist it returned.
         */
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(final String id, final String title) {
            playlist.id = id;
            playlist.title = title;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * Adds one track per file; the other arrays give each file's title, description and type.
         */
        PlaylistExpander addTracks(final String[] files, final String[] titles,
                                   final String[] descriptions, final String[] trackTypes) {
            // Only PENDING moves to RUNNING; a CANCELLED state is left as it is.
            if (state == ExpandState.PENDING) {
                state = ExpandState.RUNNING;
            }
            // Every array must be at least files.length long: three files with two titles throw
            // ArrayIndexOutOfBoundsException at i = 2, after two tracks were added. A cancel stops
            // the loop before the next track.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i],
                        trackTypes[i]));
            }
            return this;
        }

        /**
         * Returns the playlist even when cancelled, possibly with only some tracks; the state then
         * stays CANCELLED.
         */
        Playlist build() {
            playlist.artist = artist;
            playlist.album = album;
            playlist.artwork = artwork;
            playlist.genre = genre;
            if (!isCancelled()) {
                state = ExpandState.EXPANDED;
            }
            return playlist;
        }
    }
}
