/*
 * Runs playlist loading, expansion and saving as queued background requests and reports each
 * outcome as a local broadcast. Callers start it with a load, expand, save or cancel intent.
 * onHandleIntent handles load, expand and save one at a time on the worker thread, while cancel is
 * caught earlier in onStartCommand so it can reach work already running. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, and the static
 * isExpanding-style checks read the stored copy. A loaded or expanded playlist is kept in a static
 * field that expand and save then work on and that getCurrentPlaylist and setCurrentPlaylist
 * share.
 */
package com.garbenor.lagu_pramuka_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.garbenor.lagu_pramuka_offline.Playlist.PlaylistExpander;
import com.garbenor.lagu_pramuka_offline.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587177071_8047e5ef10_PlaylistManager extends IntentService {
    private static final String TAG = "Audioplayer_1587177071_8047e5ef10_PlaylistManager";
    private static final String PREFIX =
            "com.garbenor.lagu_pramuka_offline.Audioplayer_1587177071_8047e5ef10.PlaylistManager.";

    /**
     * Request actions this service handles; the broadcast actions below are the replies it sends.
     */
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Reply actions sent through LocalBroadcastManager with CATEGORY_DEFAULT. ERROR and
     * PLAYLIST_NOT_LOADED carry the current status name under EXTRA_STATUS.
     */
    private static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.garbenor.lagu_pramuka_offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.garbenor.lagu_pramuka_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.garbenor.lagu_pramuka_offline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.garbenor.lagu_pramuka_offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.garbenor.lagu_pramuka_offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.garbenor.lagu_pramuka_offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.garbenor.lagu_pramuka_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.garbenor.lagu_pramuka_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.garbenor.lagu_pramuka_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file holding the last status under the STATUS key, so other components can read
     * it without a service instance.
     */
    private static final String PLAYLIST_MGR_PREFS =
            "com.garbenor.lagu_pramuka_offline.Audioplayer_1587177071_8047e5ef10.PlaylistManager";
    private static final String PLAYLIST_MGR_PREFS_STATUS = "STATUS";

    /**
     * The current load or save job, kept so onStartCommand and onDestroy can mark it cancelled. It
     * is volatile because those methods run on the main thread while the job runs on the worker
     * thread.
     */
    private volatile PlaylistFile playlistFile;

    private volatile PlaylistExpander playlistExpander;

    /**
     * Set by a cancel request in onStartCommand and checked by the load and expand paths on the
     * worker thread.
     */
    private volatile boolean cancelled;

    /**
     * Last status passed to setStatus. broadcastError and the not-loaded reply send its name, so a
     * status must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared by every instance of the service. It is replaced after a successful load or expand,
     * and expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Builds a load request with a max age of 0, which loadPlaylist treats as no age limit. An
     * intent without this extra gets the one-day default in onHandleIntent instead.
     */
    static Intent loadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1587177071_8047e5ef10_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file is fresh
     * enough. Otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING (also for a file
     * that is not a playlist), or leaves the status as it was when the load was cancelled.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
        playlistFile = new PlaylistFile();
        try {
            // Taken before loading, so time spent reading the file does not count toward its age.
            final long now = System.currentTimeMillis();
            playlistFile.load(this, fileName);
            if (!playlistFile.isCancelled() &&
                    playlistFile.state != PlaylistFile.LoadState.FAILED) {
                final long fileAgeMillisecs = now - playlistFile.timestamp;
                // Any age is accepted when the limit is 0 or less. Otherwise the age must lie
                // between 0 and the limit, so a timestamp in the future counts as stale. For
                // example, with a limit of 86,400,000 ms, a file stamped 90,000,000 ms ago is
                // STALE.
                if (maxAgeMillisecs <= 0L ||
                        fileAgeMillisecs >= 0L && fileAgeMillisecs <= maxAgeMillisecs) {
                    final Playlist playlist = new Playlist(
                            playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sees the result. A cancel noticed
                    // afterwards there still withholds the loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);

                    return playlist;
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (playlistFile.state == PlaylistFile.LoadState.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (final FileNotFoundException e) {
            // Caught before IOException, its superclass, so a missing file is reported apart from
            // other read failures.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return null;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; otherwise it turns the stored name back into
     * the enum.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(
                PLAYLIST_MGR_PREFS, Context.MODE_PRIVATE);
        if (preferences != null &&
                preferences.contains(PLAYLIST_MGR_PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(
                    PLAYLIST_MGR_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public Audioplayer_1587177071_8047e5ef10_PlaylistManager() {
        super(TAG);
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * For a null playlist, or a null or empty name, it reports ERROR_SAVING without writing
     * anything. Otherwise it moves from SAVING to SAVED or ERROR_SAVING and sends the matching
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null ||
                "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the field, so a later cancel request marks this save job rather than an earlier
        // load.
        playlistFile = new PlaylistFile(playlist);

        try {
            playlistFile.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(fileName);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Writes the field and the preferences together. commit writes synchronously, so static
     * readers see the new status once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(PLAYLIST_MGR_PREFS_STATUS, status);
    }

    private void broadcastSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(
                PLAYLIST_MGR_PREFS, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status plus whichever of the file name and playlist id is non-null. Every
     * caller sets the failing status first so the receiver gets it.
     */
    private void broadcastError(final String fileName,
                                final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status rather than the field, so any component can call them
     * without a running service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any intent reaches onHandleIntent, which needs
        // it for every reply.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // Unless a save is in progress, a load still pending or running is marked cancelled.
        // Separately, an expansion still pending or running is cancelled before the service goes
        // away.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.state == PlaylistFile.LoadState.PENDING ||
                    playlistFile.state == PlaylistFile.LoadState.RUNNING) {
                playlistFile.state = PlaylistFile.LoadState.CANCELLED;
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.state == PlaylistExpander.ExpandState.PENDING ||
                    playlistExpander.state == PlaylistExpander.ExpandState.RUNNING) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit (24 × 3600 × 1000 = 86,400,000 ms).
                // loadIntent always sends 0, which removes the limit.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
                // A missing or empty name fails at once as ERROR_LOADING, before any file job is
                // created.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(fileName,
                        maxAgeMillisecs);
                // Cancellation wins over any result: even a playlist already handed to
                // AudioService is reported as CANCELLED_LOADING, not as loaded.
                if (cancelled ||
                        (playlistFile != null && playlistFile.isCancelled())||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (playlist != null) {
                    final Intent intentLoaded = new Intent();
                    intentLoaded.setAction(ACTION_PLAYLIST_LOADED);
                    intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast, so a receiver that calls getCurrentPlaylist
                    // gets this playlist.
                    currentPlaylist = playlist;

                    intentLoaded.putExtra(EXTRA_FILENAME, fileName);
                    intentLoaded.putExtra(EXTRA_PLAYLIST_ID,
                            playlist.id);

                    broadcastManager.sendBroadcast(intentLoaded);
                    return;
                }

                // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING.
                final Intent intentNotLoaded = new Intent();
                intentNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                intentNotLoaded.putExtra(EXTRA_FILENAME, fileName);

                broadcastManager.sendBroadcast(intentNotLoaded);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by a previous load, expand or
                // setCurrentPlaylist call. With none, it fails as ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;
                // Each extra names a string-array resource, and 0 is used when the extra is
                // absent.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only a non-empty name with the flag set triggers a save afterwards. A null name
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding =
                        !"".equals(fileName) &&
                                intent.getBooleanExtra(
                                        EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else do {
                    if (playlist == null) {
                        break;
                    }

                    Resources resources = getResources();
                    if (resources == null) {
                        break;
                    }

                    playlistExpander = new PlaylistExpander(playlist.id,
                            playlist.title);

                    final String[] files = resources.getStringArray(filesResId);
                    final String[] titles = resources.getStringArray(titlesResId);
                    final String[] descriptions =
                            resources.getStringArray(descriptionsResId);
                    final String[] trackTypes =
                            resources.getStringArray(trackTypesResId);

                    playlistExpander.artist = playlist.artist;
                    playlistExpander.album = playlist.album;
                    playlistExpander.artwork = playlist.artwork;
                    playlistExpander.genre = playlist.genre;

                    expandedPlaylist = playlistExpander
                            .addTracks(files, titles, descriptions, trackTypes)
                            .build();

                } while (false);

                // Checked before the result, so a cancel during addTracks or build is reported as
                // CANCELLED_EXPANDING even if a playlist was produced.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before the broadcast and before the
                    // optional save.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    final Intent intentExpanded = new Intent();
                    intentExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
                    intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = expandedPlaylist;

                    intentExpanded.putExtra(EXTRA_PLAYLIST_ID,
                            expandedPlaylist.id);
                    broadcastManager.sendBroadcast(intentExpanded);

                    // The save runs on the same worker thread after the expanded broadcast, so its
                    // SAVED or error broadcast always comes second.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before the name is read, so isSavingOrExpanding reports true for
                // the whole request; savePlaylist may then replace it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever the static field holds at this moment, including null, which
                // savePlaylist reports as ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent. A
     * cancel therefore reaches work the worker thread is already doing instead of waiting behind
     * it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = PlaylistFile.LoadState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Without a start id, stopSelf asks to stop the service regardless of other
                // started requests. onDestroy then cancels any job still running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
