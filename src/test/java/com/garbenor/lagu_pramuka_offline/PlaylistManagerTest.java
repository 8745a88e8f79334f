/*
 * Drives the playlist manager IntentService directly under Robolectric: each request goes through
 * onHandleIntent, the main looper is idled so local broadcasts arrive, and the resulting status is
 * read back from stored preferences. The manager's current playlist and AudioService.playlist are
 * static and shared, so both are reset before each test, and tests check that a loaded or expanded
 * playlist is the same object in both. The receiver logs broadcasts by action suffix and keeps the
 * last intent for its extras. Playlists come from PlaylistExpander and are written with
 * PlaylistFile or as raw text in app-private files.
 */
package com.garbenor.lagu_pramuka_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.garbenor.lagu_pramuka_offline.Playlist.PlaylistExpander;
import com.garbenor.lagu_pramuka_offline.Playlist.PlaylistFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are PREFIX plus "action." plus a name, and broadcasts are PREFIX plus "broadcast."
     * plus a name.
     */
    private static final String PREFIX = Audioplayer_1587177071_8047e5ef10_PlaylistManager.getPrefix();
    private static final String EXTRA = "com.garbenor.lagu_pramuka_offline.PlaylistManager.extra.";

    private final List<String> received = new ArrayList<>();
    private Intent last;
    private Audioplayer_1587177071_8047e5ef10_PlaylistManager service;

    @Before
    public void setUp() {
        // Clears LocalBroadcastManager's singleton so receivers from earlier tests are not still
        // registered.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Static playlist state outlives a test, so both references are cleared before each one.
        Audioplayer_1587177071_8047e5ef10_PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        // Only created; requests are handled by calling onHandleIntent directly instead of through
        // the service's worker thread.
        service = Robolectric.buildIntentService(Audioplayer_1587177071_8047e5ef10_PlaylistManager.class)
                .create().get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stores only the name after the broadcast prefix, for example PLAYLIST_LOADED.
                received.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()));
                last = intent;
            }
        }, filter);
    }

    /**
     * Handles the request synchronously, delivers its broadcasts, then returns the status the
     * manager stored.
     */
    private PlaylistStatus handle(Intent intent) {
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return Audioplayer_1587177071_8047e5ef10_PlaylistManager.readStatus(service);
    }

    private Intent load(String fileName) {
        // Builds the LOAD action by hand, while loadsASavedPlaylist uses the manager's own
        // loadIntent.
        return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", fileName);
    }

    private static Playlist twoTracks() {
        // Parallel arrays of files, titles, descriptions and track types give a two-track playlist
        // with id p1 titled Songs.
        return new PlaylistExpander("p1", "Songs").addTracks(new String[] {"a.mp3", "b.mp3"},
                new String[] {"A", "B"}, new String[] {"a", "b"}, new String[] {"audio", "audio"}).build();
    }

    private void write(String fileName, String content) throws Exception {
        // Writes into app-private storage under the given name, where loads then look for it by
        // that name.
        try (FileOutputStream out = service.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(content.getBytes("UTF-8"));
        }
    }

    @Test
    public void loadsASavedPlaylist() throws Exception {
        new PlaylistFile(twoTracks()).save(service, "songs");
        assertEquals(PlaylistStatus.FRESH,
                handle(Audioplayer_1587177071_8047e5ef10_PlaylistManager.loadIntent(service, "songs")));
        assertEquals("[PLAYLIST_LOADED]", received.toString());
        assertEquals("songs", last.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("p1", last.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = Audioplayer_1587177071_8047e5ef10_PlaylistManager.getCurrentPlaylist();
        assertEquals("Songs", current.title);
        assertEquals(2, current.tracks.size());
        assertEquals("b.mp3", current.tracks.get(1).file);
        assertEquals("B", current.tracks.get(1).title);
        // Loading puts the same Playlist object into AudioService.playlist, not a copy.
        assertSame(current, AudioService.playlist);
    }

    @Test
    public void loadFailures() throws Exception {
        write("old", "{\"timestamp\":1,\"tracks\":[]}");
        // A file whose timestamp is 1 is reported STALE and broadcast as PLAYLIST_NOT_LOADED, not
        // loaded.
        assertEquals(PlaylistStatus.STALE, handle(load("old")));
        assertEquals(PlaylistStatus.NOT_FOUND, handle(load("missing")));
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_NOT_LOADED]", received.toString());
        // The not-found case sends PLAYLIST_NOT_LOADED with STATUS set to NOT_FOUND.
        assertEquals("NOT_FOUND", last.getStringExtra(EXTRA + "STATUS"));
        // An empty file name gives ERROR_LOADING with an ERROR broadcast instead of
        // PLAYLIST_NOT_LOADED.
        assertEquals(PlaylistStatus.ERROR_LOADING, handle(load("")));
        assertEquals("ERROR", received.get(2));

        write("text", "not a playlist");
        // Text that is not a playlist also gives ERROR_LOADING, but is broadcast as
        // PLAYLIST_NOT_LOADED, and no playlist is set anywhere.
        assertEquals(PlaylistStatus.ERROR_LOADING, handle(load("text")));
        assertEquals("PLAYLIST_NOT_LOADED", received.get(3));
        assertNull(Audioplayer_1587177071_8047e5ef10_PlaylistManager.getCurrentPlaylist());
        assertNull(AudioService.playlist);
    }

    @Test
    public void expandsTheCurrentPlaylistAndSavesIt() {
        Intent expand = new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", "expanded");
        // With no current playlist there is nothing to expand, so only ERROR is broadcast.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, handle(expand));
        assertEquals("[ERROR]", received.toString());

        Audioplayer_1587177071_8047e5ef10_PlaylistManager.setCurrentPlaylist(
                new PlaylistExpander("p2", "Empty").build());
        // Expanding the empty playlist adds one track per entry of playlist_files and then saves,
        // giving two broadcasts and a final status of SAVED.
        assertEquals(PlaylistStatus.SAVED, handle(expand));
        assertEquals("[ERROR, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", received.toString());
        String[] files = service.getResources().getStringArray(R.array.playlist_files);
        Playlist expanded = Audioplayer_1587177071_8047e5ef10_PlaylistManager.getCurrentPlaylist();
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[1], expanded.tracks.get(1).file);
        assertSame(expanded, AudioService.playlist);

        Audioplayer_1587177071_8047e5ef10_PlaylistManager.setCurrentPlaylist(null);
        // After clearing the current playlist, reloading "expanded" brings back id p2 and every
        // expanded track.
        assertEquals(PlaylistStatus.FRESH, handle(load("expanded")));
        assertEquals("p2", last.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(files.length, Audioplayer_1587177071_8047e5ef10_PlaylistManager.getCurrentPlaylist().tracks.size());
    }

    @Test
    public void savesTheCurrentPlaylist() {
        Intent save = new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", "saved");
        // Saving with no current playlist fails with ERROR_SAVING.
        assertEquals(PlaylistStatus.ERROR_SAVING, handle(save));
        Audioplayer_1587177071_8047e5ef10_PlaylistManager.setCurrentPlaylist(twoTracks());
        assertEquals(PlaylistStatus.SAVED, handle(save));
        assertEquals("[ERROR, PLAYLIST_SAVED]", received.toString());
        assertEquals(PlaylistStatus.FRESH, handle(load("saved")));
        assertEquals(2, Audioplayer_1587177071_8047e5ef10_PlaylistManager.getCurrentPlaylist().tracks.size());
    }

    @Test
    public void cancelBeforeALoadKeepsTheCurrentPlaylist() throws Exception {
        new PlaylistFile(twoTracks()).save(service, "songs");
        Playlist current = new PlaylistExpander("p3", "Current").build();
        Audioplayer_1587177071_8047e5ef10_PlaylistManager.setCurrentPlaylist(current);
        // A CANCEL sent through onStartCommand before the load is handled makes that load end as
        // CANCELLED_LOADING, with an ERROR broadcast and the current playlist unchanged.
        service.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, handle(load("songs")));
        assertEquals("[ERROR]", received.toString());
        assertSame(current, Audioplayer_1587177071_8047e5ef10_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void statusReadersAnswerFromTheStoredStatus() {
        // With nothing stored yet, the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1587177071_8047e5ef10_PlaylistManager.readStatus(service));
        for (PlaylistStatus status : PlaylistStatus.values()) {
            // Writes each status name under the key STATUS in the manager's preferences file,
            // which is where readStatus and the three helpers read from.
            service.getSharedPreferences(
                    "com.garbenor.lagu_pramuka_offline.Audioplayer_1587177071_8047e5ef10.PlaylistManager",
                    Context.MODE_PRIVATE).edit().putString("STATUS", status.name()).commit();
            assertEquals(status, Audioplayer_1587177071_8047e5ef10_PlaylistManager.readStatus(service));
            assertEquals(status == PlaylistStatus.EXPANDING,
                    Audioplayer_1587177071_8047e5ef10_PlaylistManager.isExpanding(service));
            assertEquals(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING,
                    Audioplayer_1587177071_8047e5ef10_PlaylistManager.isLoadingOrExpanding(service));
            assertEquals(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING,
                    Audioplayer_1587177071_8047e5ef10_PlaylistManager.isSavingOrExpanding(service));
        }
    }
}
