/*
 * Keeps the app's in-memory audio cache map, which ties source URIs to local files and item
 * status, and serves it both as a started service driven by action intents and as a bound
 * AudioCacheApi. Loads and saves of named cache files go to AudioCacheLoader and AudioCacheSaver,
 * downloads go to FileDownloader, and updates to another cache file go to AudioCacheUpdater. Their
 * results come back as local broadcasts to four inner receivers registered in onCreate. The fields
 * currentMap and currentKey name the active map, loadingFile and savingFile block duplicate
 * requests, and pendingDownloads with activeDownloads decide when the foreground notification
 * ends.
 */
package com.garbenor.lagu_pramuka_offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Dispatches on the intent's action string. START and SET_ITEM are accepted but do nothing
     * here, and an unknown action falls through to the return.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.garbenor.lagu_pramuka_offline.AudioCache.action.START")) {
        }
        else if (action.equals("com.garbenor.lagu_pramuka_offline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.garbenor.lagu_pramuka_offline.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentKey. If both are empty the name
            // stays empty, and startSaving then ignores the request.
            if (filename == null || filename.length() == 0) {
                if (currentKey != null && currentKey.length() > 0) {
                    filename = currentKey;
                }
            }

            // With ONLY_IF_CHANGED the save runs only when isDirty reports a status change newer
            // than the last completed save; without it the save is requested unconditionally.
            boolean onlyIfChanged = intent.getBooleanExtra("com.garbenor.lagu_pramuka_offline.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged) {
                if (isDirty()) {
                    saveCache(filename);
                }
            }
            else {
                saveCache(filename);
            }
        }
        else if (action.equals("com.garbenor.lagu_pramuka_offline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.garbenor.lagu_pramuka_offline.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentKey != null && currentKey.length() > 0) {
                    filename = currentKey;
                }
            }
            // loadCache drops an empty name and a name whose load is already in flight, so
            // repeated LOAD_CACHE intents start the loader once.
            loadCache(filename);
        }
        else if (action.equals("com.garbenor.lagu_pramuka_offline.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.garbenor.lagu_pramuka_offline.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.garbenor.lagu_pramuka_offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.garbenor.lagu_pramuka_offline.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.garbenor.lagu_pramuka_offline.extra.AUTOPLAY", false);
            // The PendingIntent is put on the downloader intent. The DOWNLOADED and updater SAVED
            // handlers send a PendingIntent found in their broadcast when AUTOPLAY is set.
            PendingIntent pendingIntent = intent.getParcelableExtra("com.garbenor.lagu_pramuka_offline.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoPlay, pendingIntent);
        }
        else if (action.equals("com.garbenor.lagu_pramuka_offline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.garbenor.lagu_pramuka_offline.extra.FROM_URI");
            deleteCached(fromUri);
        }

        // START_NOT_STICKY asks the system not to recreate the service after it is killed unless
        // further start intents are pending.
        return Service.START_NOT_STICKY;
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when new clients bind
        // after all clients have unbound.
        return true;
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder holding this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Local broadcasts stay inside the app process. The same instance is used to register the
     * receivers and to send every outgoing broadcast.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Name of the active cache file. It is the fallback file name for save and load intents, the
     * key for saveIfChanged, and the AUDIO_CACHE_FILENAME stamped on each download so results can
     * be matched back.
     */
    String currentKey = "";
    /**
     * A non-empty name here is loaded once a save ends, whether saved, cancelled or failed, and is
     * cleared when that name gets loaded.
     */
    private String queuedFile = "";
    /**
     * Name whose load is in flight, or empty when none. loadCache refuses a second request for the
     * same name until a loader result clears it.
     */
    private String loadingFile;
    private String savingFile;
    /**
     * Stamped on every status change and on LOADED handling; compared with lastSaveTime in
     * isDirty.
     */
    private long lastActivityTime;
    /**
     * Stamped when the saver reports SAVED for the file in flight.
     */
    private long lastSaveTime;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Downloads holding the service in the foreground. Raised in showForegroundNotification,
     * lowered when a counted download ends or a download call queues nothing, and clamped at zero.
     */
    private int activeDownloads;

    /**
     * Turns delete outcomes reported by the map into a DELETED broadcast on success or an ERROR
     * broadcast with a formatted message on failure.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {

        @Override
        public void onFileDeleted(String fromUri, String path, boolean succeeded) {
            if (succeeded) {
                broadcastDeleted(fromUri, path);
            }
            else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built at field initialisation so the accessors have a map before onCreate; onCreate attaches
     * the status listener.
     */
    AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
    /**
     * Created on first use and set back to null whenever it empties, so null means no download is
     * pending.
     */
    private Set<String> pendingDownloads;



    /**
     * Optional extra listener; it is checked for null before each call.
     */
    private StatusListener statusListener;
    /**
     * Every status change from a map using this listener stamps lastActivityTime, which makes
     * isDirty true until the next SAVED, then broadcasts the change and forwards it.
     */
    private StatusListener mapStatusListener  = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastActivityTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification must name an existing channel. The id "audio_cache" must
        // match the one used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            // Low importance with no lights, vibration or badge, and hidden from the lock screen,
            // keeps the download notification quiet.
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }


        // Replaces a missing map or the EMPTY map with a fresh one before attaching the status
        // listener, so status changes mark the cache dirty.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
        }
        currentMap.statusListener = mapStatusListener;

        // Each receiver is registered only when its field is null. onDestroy unregisters it and
        // nulls the field, so registration and unregistration stay paired.
        if (downloaderReceiver == null) {
            IntentFilter inFilter = new IntentFilter("com.garbenor.lagu_pramuka_offline.FileDownloader.broadcast.DOWNLOADED");
            inFilter.addAction("com.garbenor.lagu_pramuka_offline.FileDownloader.broadcast.DOWNLOADING");
            inFilter.addAction("com.garbenor.lagu_pramuka_offline.FileDownloader.broadcast.PROGRESS");
            inFilter.addAction("com.garbenor.lagu_pramuka_offline.FileDownloader.broadcast.CANCELLED");
            inFilter.addAction("com.garbenor.lagu_pramuka_offline.FileDownloader.broadcast.ERROR");

            // The filter also admits intents carrying CATEGORY_DEFAULT, the category this service
            // puts on its own broadcasts.
            inFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, inFilter);
        }
        if (saverReceiver == null) {
            IntentFilter inFilter = new IntentFilter("com.garbenor.lagu_pramuka_offline.AudioCacheSaver.broadcast.SAVED");
            inFilter.addAction("com.garbenor.lagu_pramuka_offline.AudioCacheSaver.broadcast.CANCELLED");
            inFilter.addAction("com.garbenor.lagu_pramuka_offline.AudioCacheSaver.broadcast.ERROR");

            inFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, inFilter);

            // Clears the duplicate-save guard so the first save request after creation is not
            // refused.
            savingFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter inFilter = new IntentFilter("com.garbenor.lagu_pramuka_offline.AudioCacheLoader.broadcast.LOADED");
            inFilter.addAction("com.garbenor.lagu_pramuka_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            inFilter.addAction("com.garbenor.lagu_pramuka_offline.AudioCacheLoader.broadcast.CANCELLED");
            inFilter.addAction("com.garbenor.lagu_pramuka_offline.AudioCacheLoader.broadcast.ERROR");

            inFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, inFilter);

            // Clears the duplicate-load guard so the first load request after creation is
            // accepted.
            loadingFile = "";
        }
        if (updaterReceiver == null) {
            IntentFilter inFilter = new IntentFilter("com.garbenor.lagu_pramuka_offline.AudioCacheUpdater.broadcast.SAVED");
            inFilter.addAction("com.garbenor.lagu_pramuka_offline.AudioCacheUpdater.broadcast.CANCELLED");
            inFilter.addAction("com.garbenor.lagu_pramuka_offline.AudioCacheUpdater.broadcast.ERROR");
            inFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, inFilter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    /**
     * Receivers are removed first, so results arriving during teardown are not handled, including
     * the outcome of the final save started below.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaving registers currentMap under currentKey before the saver starts, so the map
        // stays reachable through getCacheMap after currentMap is nulled below.
        saveIfChanged();

        if (currentMap != null) {
            // Detaching both listeners keeps the map, which may live on in the static registry,
            // from calling back into this destroyed service.
            currentMap.statusListener = null;
            currentMap.mapListener = null;
        }

        currentMap=null;

        super.onDestroy();
    }


    /**
     * Capacity value passed to each AudioCacheMap constructed in this class.
     */
    static int defaultCacheSize() {
        return 1024;
    }


    /**
     * Static, so it outlives service instances and is shared across the process. It is created
     * lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheByName;

    /**
     * Returns null for a null or empty key, when no registry exists yet, or when nothing is
     * registered under the key.
     */
    public static AudioCacheMap getCacheMap(String key) {
        AudioCacheMap map = null;
        if (key != null && key.length() > 0) {
            if (cacheByName != null) {
                map = cacheByName.get(key);
            }
        }
        return map;
    }

    /**
     * A non-null map is stored under the key, replacing any earlier one; a null map removes the
     * key. A null or empty key is ignored.
     */
    public static void registerCacheMap(String key, AudioCacheMap map) {
        boolean okay = false;
        if (key != null && key.length() > 0) {
            okay = true;
        }
        if (okay) {
            if (cacheByName == null) {
                cacheByName = new ConcurrentHashMap<>();
            }
            Map<String, AudioCacheMap> cacheMap = cacheByName;
            if (cacheMap != null) {
                if (map != null) {
                    cacheMap.put(key, map);
                }
                else {
                    cacheMap.remove(key);
                }
            }
        }
    }

    // Remembers that the cache file with this name no longer exists.
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // Writes the boolean "notfound_" plus the file name as true in the private preferences
            // file named "AudioCacheService"; apply writes to disk in the background.
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads currentMap once into a local and returns an empty string when there is no map, as
     * after onDestroy.
     */
    public final String getCacheDirectory() {
        String path = "";
        AudioCacheMap map = currentMap;
        if (map != null) {
            path = map.getDirectory();
        }

        return path;
    }

    /**
     * Returns false when there is no active map.
     */
    public final boolean containsEntry(String fromUri) {
        boolean result=false;
        AudioCacheMap map = currentMap;
        if (map != null) {
            result = map.contains(fromUri);
        }
        return result;

    }

    /**
     * With no active map this returns CacheItem.empty() rather than null; with a map the result is
     * whatever the map returns.
     */
    public final CacheItem getItem(String fromUri) {
        CacheItem item = null;

        AudioCacheMap map = currentMap;
        if (map != null) {
            item = map.getItem(fromUri);
        }
        else {
            item = CacheItem.empty();
        }
        return item;
    }


    /**
     * False without an active map. Being cached in the map does not imply the file exists;
     * download and deleteCached check the file separately.
     */
    public final boolean isCached(String fromUri) {
        boolean cached = false;
        AudioCacheMap map = currentMap;
        if (map != null) {
            cached = map.isCached(fromUri);
        }
        return cached;
    }

    public final String getFilePath(String fromUri) {
        String file = "";
        AudioCacheMap map = currentMap;
        if (map != null) {
            file = map.getFilePath(fromUri);
        }

        return file;
    }

    /**
     * Reverse lookup from a local file path to its source URI; an empty string when there is no
     * map.
     */
    public final String getSourceUri(String filePath) {
        String fromUri = "";
        AudioCacheMap map = currentMap;
        if (map != null) {
            fromUri = map.getSourceUri(filePath);
        }
        return fromUri;
    }


    /**
     * These setters do nothing without a map. With one, a status change reaches mapStatusListener
     * if the map reports it, which stamps activity and broadcasts STATUS_CHANGE.
     */
    public final void setStatus(String fromUri, CacheItem.Status status) {
        AudioCacheMap map = currentMap;
        if (map != null) {
            map.setStatus(fromUri, status);
        }
    }

    public final void setStatusWithProgress(String fromUri, int percent, CacheItem.Status status) {
        AudioCacheMap map = currentMap;
        if (map != null) {
            map.setStatus(fromUri, percent, status);
        }
    }

    public final void setProgress(String fromUri, int percent) {
        AudioCacheMap map = currentMap;
        if (map != null) {
            map.setProgress(fromUri, percent);
        }
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean enqueueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when a deletion was attempted, not when it succeeded. That needs a map, a
     * non-empty URI, available storage and an item the map reports as cached. The outcome of an
     * actual file removal arrives later through DeleteFileTask's callback.
     */
    public final boolean deleteCached(String fromUri) {
        boolean okay = false;

        AudioCacheMap map = currentMap;
        if (map != null && fromUri != null && fromUri.length() > 0
                && StorageChecker.isAvailable() && map.isCached(fromUri)) {
            okay = true;
        }
        if (okay) {
            // An empty stored path still leaves okay true but changes nothing.
            String path = map.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                boolean exists = file.exists();

                // When the file exists the removal runs through DeleteFileTask; on success the
                // item is unflagged and set READY before DELETED is broadcast, on failure an ERROR
                // message names the path.
                if (exists) {
                    new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                      @Override
                      public void onComplete(boolean succeeded) {
                          if (succeeded) {
                              map.setDownloaded(fromUri, false);
                              map.setStatus(fromUri, CacheItem.Status.READY);
                              broadcastDeleted(fromUri, path);
                          } else {
                              broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                          }
                      }
                    }).execute(path);
                } else {
                    // A file already gone needs no removal. Only the map flags are reset, and no
                    // DELETED broadcast is sent.
                    map.setDownloaded(fromUri, false);
                    map.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
        }
        return okay;
    }

    /**
     * Pinning is stored through the same downloaded flag that download completion and deletion
     * set.
     */
    public final void setPinned(String fromUri, boolean pinned) {
        AudioCacheMap map = currentMap;
        if (map != null) {
            map.setDownloaded(fromUri, pinned);
        }
    }

    /**
     * All outgoing broadcasts carry CATEGORY_DEFAULT and go through the local broadcaster.
     * DOWNLOADED carries the source URI and local path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent myIntent = new Intent();
        myIntent.setAction("com.garbenor.lagu_pramuka_offline.AudioCache.broadcast.DOWNLOADED");
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        myIntent.putExtra("com.garbenor.lagu_pramuka_offline.extra.FROM_URI", fromUri);
        myIntent.putExtra("com.garbenor.lagu_pramuka_offline.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(myIntent);
    }

    /**
     * Same extras as DOWNLOADED; sent when download finds the file already present and queues
     * nothing.
     */
    private void broadcastAlreadyInCache(String fromUri, String forPath) {
        Intent myIntent = new Intent();
        myIntent.setAction("com.garbenor.lagu_pramuka_offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        myIntent.putExtra("com.garbenor.lagu_pramuka_offline.extra.FROM_URI", fromUri);
        myIntent.putExtra("com.garbenor.lagu_pramuka_offline.extra.TO_PATH", forPath);
        broadcaster.sendBroadcast(myIntent);
    }

    /**
     * The status travels as the enum constant's name string, with the URI under the FILE extra.
     */
    final void broadcastStatusChange(String file, CacheItem.Status status) {
        Intent myIntent = new Intent();
        myIntent.setAction("com.garbenor.lagu_pramuka_offline.AudioCache.broadcast.STATUS_CHANGE");
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        myIntent.putExtra("com.garbenor.lagu_pramuka_offline.extra.STATUS", status.name());
        myIntent.putExtra("com.garbenor.lagu_pramuka_offline.extra.FILE", file);
        broadcaster.sendBroadcast(myIntent);
    }

    /**
     * Shares the ERROR action with broadcastErrorMessage but sends an empty FILE and no
     * ERROR_MESSAGE, so listeners must handle a missing message.
     */
    final void broadcastError() {
        Intent myIntent = new Intent();
        myIntent.setAction("com.garbenor.lagu_pramuka_offline.AudioCache.broadcast.ERROR");
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        myIntent.putExtra("com.garbenor.lagu_pramuka_offline.extra.FILE", "");
        broadcaster.sendBroadcast(myIntent);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent myIntent = new Intent();
        myIntent.setAction("com.garbenor.lagu_pramuka_offline.AudioCache.broadcast.ERROR");
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        myIntent.putExtra("com.garbenor.lagu_pramuka_offline.extra.ERROR_MESSAGE", message);
        myIntent.putExtra("com.garbenor.lagu_pramuka_offline.extra.FILE", file);
        broadcaster.sendBroadcast(myIntent);
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent myIntent = new Intent();
        myIntent.setAction("com.garbenor.lagu_pramuka_offline.AudioCache.broadcast.DELETED");
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        myIntent.putExtra("com.garbenor.lagu_pramuka_offline.extra.FROM_URI", fromUri);
        myIntent.putExtra("com.garbenor.lagu_pramuka_offline.extra.TO_PATH", path);
        broadcaster.sendBroadcast(myIntent);
    }



    /**
     * Built once and reused, so setContentText and setProgress calls change the shared builder.
     * The ongoing, alert-once settings keep progress updates from re-alerting.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(	Notification.CATEGORY_SERVICE	)
          .setSmallIcon(	android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Every call uses the same notification id, so repeated starts replace one foreground
     * notification rather than stacking several.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void takeBackForegroundNotification() {
        // Undoes showForegroundNotification for a download call that queued nothing. The last one
        // leaves the foreground.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    final void broadcastLoaded(String filename) {
        Intent myIntent = new Intent();
        myIntent.setAction("com.garbenor.lagu_pramuka_offline.AudioCache.broadcast.LOADED");
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        myIntent.putExtra("com.garbenor.lagu_pramuka_offline.extra.FILENAME", filename);
        broadcaster.sendBroadcast(myIntent);
    }

    /**
     * Used for both cancelled loads and cancelled saves, so listeners see only the file name, not
     * which operation ended.
     */
    final void broadcastCancelled(String filename) {
        Intent myIntent = new Intent();
        myIntent.setAction("com.garbenor.lagu_pramuka_offline.AudioCache.broadcast.CANCELLED");
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        myIntent.putExtra("com.garbenor.lagu_pramuka_offline.extra.FILENAME", filename);
        broadcaster.sendBroadcast(myIntent);
    }

    final void broadcastSaved(String filename) {
        Intent myIntent = new Intent();
        myIntent.setAction("com.garbenor.lagu_pramuka_offline.AudioCache.broadcast.SAVED");
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        myIntent.putExtra("com.garbenor.lagu_pramuka_offline.extra.FILENAME", filename);
        broadcaster.sendBroadcast(myIntent);
    }

    /**
     * Makes the map registered under filename current. With none registered, a fresh map is
     * created, registered and made current at once, and a load of that file is requested. A
     * registered map gets this service's listeners and, with mergeCurrent, absorbs the current
     * map. Example: currentKey "a", with "b" registered and mergeCurrent true, b merges a's map
     * and becomes current.
     */
    final void switchCache(final String filename, final boolean mergeCurrent) {
        AudioCacheMap swapCache = getCacheMap(filename);
        if (swapCache == null) {
            swapCache = new AudioCacheMap(defaultCacheSize(), mapListener);
            swapCache.statusListener = mapStatusListener;

            registerCacheMap(filename, swapCache);
            loadCache(filename);

        }
        else {
            swapCache.mapListener = mapListener;
            swapCache.statusListener = mapStatusListener;
            // With mergeCurrent, the current map is merged into the reused one before it is
            // replaced.
            if (mergeCurrent && currentMap != null && swapCache != currentMap) {
                swapCache.merge(currentMap);
            }
        }
        currentMap = swapCache;
        // currentKey follows the swap so later saves, downloads and loader results use the new
        // name.
        currentKey = filename;
    }

    /**
     * Starts AudioCacheLoader for a non-empty name that is not already loading. loadingFile is set
     * before the service starts and cleared by the receiver's LOADED (current key), CANCELLED,
     * FILE_NOT_FOUND or ERROR handling. Example: two loadCache("x") calls before any result start
     * the loader once.
     */
    final void loadCache(String filename) {
        boolean okay = false;
        if (filename != null && filename.length() > 0) {
            okay = true;
        }
        boolean loading = false;
        if (okay && !filename.equals(loadingFile)) {
            loading = true;
        }

        if (okay && loading) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.garbenor.lagu_pramuka_offline.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            // A queued load of this same name is now satisfied, so the entry is cleared and the
            // saver receiver will not start it again.
            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * Saves the current map under the given name, which need not equal currentKey.
     */
    final void saveCache(String filename) {
        startSaving(filename, currentMap);
    }

    private void saveIfChanged() {
        if (isDirty()) {
            startSaving(currentKey, currentMap);
        }
    }

    /**
     * Example: lastActivityTime 5000 and lastSaveTime 4000 give dirty; after SAVED stamps 6000 it
     * is clean again. Both start at zero, so a new service is clean until its first status change.
     */
    private boolean isDirty() {
        boolean dirty = false;

        if (lastActivityTime > lastSaveTime) {
            dirty = true;
        }
        return dirty;
    }

    /**
     * Needs a non-empty name and a map, and refuses the name already being saved; savingFile is
     * cleared by any saver result. ContextCompat.startForegroundService uses
     * startForegroundService from Android O and startService before it.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        boolean okay = false;
        if (filename != null && filename.length() > 0) {
            okay = true;
        }
        if (cache == null) {
            okay = false;
        }
        boolean saving = false;
        if (okay && !filename.equals(savingFile)) {
            saving = true;
        }
        if (okay && saving) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the file name before the saver starts, so it can be
            // found by getCacheMap(filename).
            AudioCacheService.registerCacheMap(filename, cache);
            intent.putExtra("com.garbenor.lagu_pramuka_offline.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // Asks the updater to mark the download as finished in another cache file.
    private void updateCachedDownload(String cacheFilename, String fromUri, String path, Intent source) {
        // All three values must be non-empty or nothing is sent.
        if (cacheFilename != null && !cacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty()
                && path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.garbenor.lagu_pramuka_offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            // The source broadcast's extras are copied first, so the named extras put afterwards
            // override any same keys from it.
            if (source != null) {
                intent.putExtras(source.getExtras());
            }
            intent.putExtra("com.garbenor.lagu_pramuka_offline.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            intent.putExtra("com.garbenor.lagu_pramuka_offline.extra.KEY", fromUri);
            intent.putExtra("com.garbenor.lagu_pramuka_offline.extra.PATH", path);
            ContextCompat.startForegroundService(this, intent);
        }
    }



    /**
     * Handles loader results in two modes chosen by MERGE_AND_DELETE. A merge folds another cache
     * file into the current map and then discards that file; a plain load of currentKey swaps in
     * the loaded map. Other results act only when they name the file in loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garbenor.lagu_pramuka_offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.garbenor.lagu_pramuka_offline.extra.FILENAME");
                boolean okay = false;
                if (filename != null && filename.length() > 0) {
                    okay = true;
                }
                if(okay) {
                    // In merge mode the loaded map must be registered under its file name and
                    // differ from currentKey. It absorbs currentMap, becomes current, and is
                    // re-registered under currentKey, so the name stays the same while its map is
                    // replaced.
                    boolean merging = intent.getBooleanExtra("com.garbenor.lagu_pramuka_offline.extra.MERGE_AND_DELETE", false);
                    if (merging) {
                        // merge the loaded cache into the current one
                        if (filename.equals(currentKey)) {
                            okay = false;
                        }
                        else{
                            AudioCacheMap swapCache = AudioCacheService.getCacheMap(filename);
                            if (swapCache != null) {
                                swapCache.mapListener = mapListener;
                                swapCache.statusListener = mapStatusListener;
                                if (swapCache != currentMap && currentMap != null) {
                                    swapCache.merge(currentMap);
                                }
                                currentMap = swapCache;
                                AudioCacheService.registerCacheMap(currentKey, currentMap);
                            }
                            else {
                                okay = false;
                            }
                        }
                    }
                }
                if (okay) {
                    boolean merge = intent.getBooleanExtra("com.garbenor.lagu_pramuka_offline.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // the merged cache file is no longer needed
                        File other = getFileStreamPath(filename);
                        // The file is looked up in the app's private files directory; its removal
                        // runs in the background and its result is ignored.
                        String otherPath = other.getAbsolutePath();
                        if (other.exists()) {
                            new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                              @Override
                              public void onComplete(boolean succeeded) {
                              }
                            }).execute(otherPath);
                        }

                        // The merged file is marked not found and unregistered, so its map is no
                        // longer reachable by its old name.
                        AudioCacheService.markNotFound(AudioCacheService.this, filename);
                        AudioCacheService.registerCacheMap(filename, null);

                        // Stamping activity makes the merged result count as unsaved for isDirty.
                        // loadingFile is not cleared on this path.
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    } else if (filename.equals(currentKey)) {
                        // switchCache with merge true picks up the map registered under this name
                        // and merges the previous current map into it when they differ.
                        AudioCacheService.this.switchCache(filename, true);
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            }
            else if ("com.garbenor.lagu_pramuka_offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load in flight is reported as cancelled and cleared; results for other
                // names are ignored.
                String filename = intent.getStringExtra("com.garbenor.lagu_pramuka_offline.extra.FILENAME");
                boolean okay = false;
                if (filename != null) {
                    okay = true;
                }
                boolean expected = true;
                if (okay && !filename.equals(loadingFile)) {
                    expected = false;
                }

                if (okay && expected) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.garbenor.lagu_pramuka_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.garbenor.lagu_pramuka_offline.extra.FILENAME");
                boolean merging = intent.getBooleanExtra("com.garbenor.lagu_pramuka_offline.extra.MERGE_AND_DELETE", false);
                // A missing source for a merge is only recorded as not found; no error is
                // broadcast.
                if (merging) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                }
                else {
                    boolean okay = false;
                    if (filename != null) {
                        okay = true;
                    }
                    boolean expected = true;
                    if (okay && !filename.equals(loadingFile)) {
                        expected = false;
                    }

                    // A missing file for the load in flight is reported as a generic error.
                    if (okay && expected) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.garbenor.lagu_pramuka_offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.garbenor.lagu_pramuka_offline.extra.FILENAME");
                boolean merging = intent.getBooleanExtra("com.garbenor.lagu_pramuka_offline.extra.MERGE_AND_DELETE", false);
                // Errors while merging are ignored entirely.
                if (!merging) {
                    boolean okay = false;
                    if (filename != null) {
                        okay = true;
                    }
                    boolean expected = true;
                    if (okay && !filename.equals(loadingFile)) {
                        expected = false;
                    }

                    if (okay && expected) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }




    final void broadcastDownloading(String fromUri, String toPath) {
        Intent myIntent = new Intent();
        myIntent.setAction("com.garbenor.lagu_pramuka_offline.AudioCache.broadcast.DOWNLOADING");
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        myIntent.putExtra("com.garbenor.lagu_pramuka_offline.extra.FROM_URI", fromUri);
        myIntent.putExtra("com.garbenor.lagu_pramuka_offline.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(myIntent);
    }

    /**
     * Handles downloader results. A result is acted on when it was started for the current cache
     * file or the current map already holds its URI. Terminal results (DOWNLOADED, CANCELLED,
     * ERROR) lower activeDownloads when counted; the last one saves if dirty and leaves the
     * foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // AUDIO_CACHE_FILENAME is the currentKey that download stamped when queuing, so a
            // cache switched since then makes sameCache false.
            String filename = intent.getStringExtra("com.garbenor.lagu_pramuka_offline.extra.AUDIO_CACHE_FILENAME");
            boolean sameCache = false;
            if (filename != null && filename.equals(currentKey)) {
                sameCache = true;
            }

            if ("com.garbenor.lagu_pramuka_offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.garbenor.lagu_pramuka_offline.extra.FROM_URI");
                boolean okay = false;
                if (fromUri != null && fromUri.length() > 0) {
                    okay = true;
                }
                if (okay) {
                    boolean expected = sameCache || currentMap.contains(fromUri);
                    if (expected) {
                        String path = intent.getStringExtra("com.garbenor.lagu_pramuka_offline.extra.TO_PATH");
                        // Marks the URI pending as well, so a later download call for it returns
                        // early.
                        currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, path);
                    }
                }
            }

            if ("com.garbenor.lagu_pramuka_offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garbenor.lagu_pramuka_offline.extra.FROM_URI");
                boolean okay = false;
                if (fromUri != null && fromUri.length() > 0) {
                    okay = true;
                }
                if (okay) {
                    boolean expected = sameCache || currentMap.contains(fromUri);
                    if (expected) {
                        String path = intent.getStringExtra("com.garbenor.lagu_pramuka_offline.extra.TO_PATH");
                        // The item is flagged downloaded before its status becomes DOWNLOADED.
                        currentMap.setDownloaded(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.garbenor.lagu_pramuka_offline.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.garbenor.lagu_pramuka_offline.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                // A cancelled PendingIntent is ignored; the download still counts
                                // as finished.
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException exc) {
                                }
                            }
                        }

                        // The counting decision must be made before the URI is removed from
                        // pendingDownloads below, because isPending reads that set.
                        boolean counting = false;
                        if (sameCache || AudioCacheService.this.isPending(fromUri)) {
                            counting = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, path);

                        // Example: with activeDownloads at 2 this leaves 1 and the service stays
                        // in the foreground; the next counted finish reaches 0, saves if dirty and
                        // stops the foreground, removing the notification.
                        if (counting) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download stamped with another cache file is handed to updateCachedDownload
                    // so that file records it. This runs even when the current map did not expect
                    // the URI.
                    if (!sameCache) {
                        String path = intent.getStringExtra("com.garbenor.lagu_pramuka_offline.extra.TO_PATH");
                        updateCachedDownload(filename, fromUri, path, intent);
                    }
                }
            }
            else if ("com.garbenor.lagu_pramuka_offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.garbenor.lagu_pramuka_offline.extra.FROM_URI");
                boolean okay = false;
                if (fromUri != null && fromUri.length() > 0) {
                    okay = true;
                }
                if (okay) {
                    boolean expected = sameCache || currentMap.contains(fromUri);
                    if (expected) {
                        long complete = intent.getLongExtra("com.garbenor.lagu_pramuka_offline.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.garbenor.lagu_pramuka_offline.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.garbenor.lagu_pramuka_offline.extra.TO_PATH");
                        // Keeps only the part after the last slash, or after the last backslash if
                        // there is no slash. Example: "/data/cache/song.mp3" gives "song.mp3"; a
                        // path with neither separator is shown whole.
                        String fileName = "";
                        if (path != null) {
                            fileName = path;
                            int ips = fileName.lastIndexOf('/');
                            if (ips < 0) {
                                ips = fileName.lastIndexOf('\\');
                            }
                            if (ips >= 0) {
                                fileName = fileName.substring(ips + 1);
                            }
                        }
                        // Byte counts are cast to int for the progress bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) complete, false).build();

                        // Reusing the foreground notification id updates that notification in
                        // place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.garbenor.lagu_pramuka_offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garbenor.lagu_pramuka_offline.extra.FROM_URI");
                boolean okay = false;
                if (fromUri != null && fromUri.length() > 0) {
                    okay = true;
                }
                if (okay) {
                    boolean expected = sameCache || currentMap.contains(fromUri);
                    if (expected) {
                        // The item is marked CANCELLED even when the download is not counted.
                        currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        boolean counting = false;
                        if (sameCache || AudioCacheService.this.isPending(fromUri)) {
                            counting = true;
                        }

                        // Pending removal and the counter change happen only for counted
                        // downloads; an uncounted URI stays in pendingDownloads.
                        if (counting) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.garbenor.lagu_pramuka_offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garbenor.lagu_pramuka_offline.extra.FROM_URI");
                boolean okay = false;
                if (fromUri != null && fromUri.length() > 0) {
                    okay = true;
                }
                if (okay) {
                    boolean expected = sameCache || currentMap.contains(fromUri);
                    if (expected) {
                        currentMap.setStatus(fromUri, CacheItem.Status.ERROR);

                        // An empty or missing message falls back to the message-less ERROR
                        // broadcast.
                        String message = intent.getStringExtra("com.garbenor.lagu_pramuka_offline.extra.ERROR_MESSAGE");
                        okay = false;
                        if (message != null && message.length() > 0) {
                            okay = true;
                        }
                        if (okay) {
                            AudioCacheService.this.broadcastErrorMessage(fromUri, message);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }

                        boolean counting = false;
                        if (sameCache || AudioCacheService.this.isPending(fromUri)) {
                            counting = true;
                        }

                        if (counting) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * ArraySet keeps each URI once, so repeated adds for one download are harmless.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Null-safe: false when nothing is pending or the URI is null.
     */
    final boolean isPending(String fromUri) {
        boolean pending = false;
        if (pendingDownloads != null && fromUri != null) {
            pending = pendingDownloads.contains(fromUri);
        }
        return pending;
    }

    /**
     * Returns true when the URI is already pending (leaving the counter untouched), when its
     * cached file already exists, or when a new download is queued. Returns false without a map,
     * with an empty URI, or when StorageChecker reports storage unavailable.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean queued = isPending(fromUri);
        if (queued) {
            return queued;
        }

        // Each call that gets past the pending check counts one more active download and puts the
        // service in the foreground before the cache checks below run. A call that queues no
        // download takes the count back, and the last one leaves the foreground.
        Notification notification = getNotificationBuilder().setContentText("").build();
        showForegroundNotification(notification);

        AudioCacheMap map = currentMap;
        boolean okay = false;
        if (map != null && fromUri != null && fromUri.length() > 0) {
            okay = true;
        }

        // overwrite skips this check. A URI the map calls cached whose file is missing falls
        // through and is downloaded again.
        if (okay && !overwrite && map.isCached(fromUri)) {
            String path = map.getFilePath(fromUri);

            File file = new File(path);
            if (file.exists()) {
                map.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, path);
                takeBackForegroundNotification();
                return true;
            }
        }

        boolean hasShared = okay && StorageChecker.isAvailable();
        if (okay && hasShared) {
            map.setStatus(fromUri, CacheItem.Status.QUEUED);

            // Creates the cache directory if needed; the mkdirs result is not checked.
            File path = new File(map.getDirectory());
            path.mkdirs();

            // The new path is stored in the map first and read back from currentMap for TO_PATH.
            String filePath = map.createFilePath(fromUri);
            map.setFilePath(fromUri, filePath);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.garbenor.lagu_pramuka_offline.extra.FROM_URI", fromUri);
            intent.putExtra("com.garbenor.lagu_pramuka_offline.extra.TO_PATH", currentMap.getFilePath(fromUri));
            // Requests audio content and lists text/html as unacceptable below.
            intent.putExtra("com.garbenor.lagu_pramuka_offline.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.garbenor.lagu_pramuka_offline.extra.AUTOPLAY", autoplay);
            intent.putExtra("com.garbenor.lagu_pramuka_offline.extra.AUDIO_CACHE_FILENAME", currentKey);
            intent.putExtra("com.garbenor.lagu_pramuka_offline.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.garbenor.lagu_pramuka_offline.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            intent.putExtra("com.garbenor.lagu_pramuka_offline.extra.OVERWRITE", false);

            ArrayList<String> invalidMimeTypes = new ArrayList<>();
            invalidMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.garbenor.lagu_pramuka_offline.extra.UNACCEPTABLE_MIME_TYPES", invalidMimeTypes);

            startService(intent);

            // The URI becomes pending only after the downloader is started; later calls for it
            // return true at the top.
            addPendingDownload(fromUri);

            queued = true;
        } else {
            takeBackForegroundNotification();
        }
        return queued;
    }

    /**
     * Handles saver results only for the file in savingFile. SAVED stamps lastSaveTime so isDirty
     * turns false; each outcome clears the guard and then starts any load queued in queuedFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garbenor.lagu_pramuka_offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.garbenor.lagu_pramuka_offline.extra.FILENAME");
                boolean expected = false;
                if (filename != null && filename.equals(savingFile)) {
                    expected = true;
                }
                if (expected) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";

                    // The queued load starts only after the save finishes, and queuedFile is
                    // emptied so it is not started twice.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        AudioCacheService.this.loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.garbenor.lagu_pramuka_offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.garbenor.lagu_pramuka_offline.extra.FILENAME");
                boolean expected = false;
                if (filename != null && filename.equals(savingFile)) {
                    expected = true;
                }
                if (expected) {
                    broadcastCancelled(filename);
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        AudioCacheService.this.loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.garbenor.lagu_pramuka_offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.garbenor.lagu_pramuka_offline.extra.FILENAME");
                boolean expected = false;
                if (filename != null && filename.equals(savingFile)) {
                    expected = true;
                }
                if (expected) {
                    AudioCacheService.this.broadcastError();
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        AudioCacheService.this.loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles updater results for downloads recorded in another cache file. SAVED sends any
     * autoplay PendingIntent and broadcasts DOWNLOADED whether or not the URI was pending; only
     * pending URIs change the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garbenor.lagu_pramuka_offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garbenor.lagu_pramuka_offline.extra.KEY");
                boolean okay = false;
                if (fromUri != null && fromUri.length() > 0) {
                    okay = true;
                }

                if (okay) {
                    String path = intent.getStringExtra("com.garbenor.lagu_pramuka_offline.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("com.garbenor.lagu_pramuka_offline.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.garbenor.lagu_pramuka_offline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException exc) {
                            }
                        }
                    }


                    // A URI not pending here was not counted in activeDownloads, so only the
                    // DOWNLOADED broadcast follows.
                    boolean pendingFile = false;
                    if (AudioCacheService.this.isPending(fromUri)) {
                        pendingFile = true;
                    }
                    if (pendingFile) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            } else if ("com.garbenor.lagu_pramuka_offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garbenor.lagu_pramuka_offline.extra.KEY");
                boolean okay = false;
                if (fromUri != null && fromUri.length() > 0) {
                    okay = true;
                }

                // Cancelled updates broadcast nothing; they only release a pending URI and its
                // count.
                if (okay) {
                    boolean counting = false;
                    if (AudioCacheService.this.isPending(fromUri)) {
                        counting = true;
                    }
                    if (counting) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.garbenor.lagu_pramuka_offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garbenor.lagu_pramuka_offline.extra.KEY");
                boolean okay = false;
                if (fromUri != null && fromUri.length() > 0) {
                    okay = true;
                }

                // Errors are handled like cancellations: no broadcast, only pending and counter
                // bookkeeping.
                if (okay) {
                    boolean counting = false;
                    if (AudioCacheService.this.isPending(fromUri)) {
                        counting = true;
                    }
                    if (counting) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                }
            }
        }
    }
}
