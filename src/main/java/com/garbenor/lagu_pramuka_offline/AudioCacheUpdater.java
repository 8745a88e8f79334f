package com.garbenor.lagu_pramuka_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache AUDIO_CACHE_FILENAME and saves that
 * cache file. Broadcasts SAVED with the extras it was given, or ERROR with KEY. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.garbenor.lagu_pramuka_offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.garbenor.lagu_pramuka_offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garbenor.lagu_pramuka_offline.extra.KEY");
        String path = intent.getStringExtra("com.garbenor.lagu_pramuka_offline.extra.PATH");

        Intent myIntent = new Intent();
        try {
            // A cache still held in memory is updated there too, so a later save keeps the change.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setFilePath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(this, filename);

            myIntent.setAction("com.garbenor.lagu_pramuka_offline.AudioCacheUpdater.broadcast.SAVED");
            myIntent.putExtras(intent);
        } catch (IOException e) {
            e.printStackTrace();
            myIntent.setAction("com.garbenor.lagu_pramuka_offline.AudioCacheUpdater.broadcast.ERROR");
            myIntent.putExtra("com.garbenor.lagu_pramuka_offline.extra.KEY", key);
        }
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(myIntent);
    }
}
