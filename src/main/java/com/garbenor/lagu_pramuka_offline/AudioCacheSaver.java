package com.garbenor.lagu_pramuka_offline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the private file of that name and broadcasts
 * SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service started with startForegroundService in the foreground, on the channel that
     * AudioCacheService creates.
     */
    static void startInForeground(Service service) {
        service.startForeground(NOTIFICATION_ID,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garbenor.lagu_pramuka_offline.extra.FILENAME");
        String action = "com.garbenor.lagu_pramuka_offline.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try {
                map.write(this, filename);
                action = "com.garbenor.lagu_pramuka_offline.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent myIntent = new Intent(action);
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        myIntent.putExtra("com.garbenor.lagu_pramuka_offline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(myIntent);
    }
}
