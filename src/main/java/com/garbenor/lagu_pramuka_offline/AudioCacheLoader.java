/*
 * Runs on the IntentService worker thread: it parses the named cache file, hands the resulting map
 * to AudioCacheService, and reports the outcome through a local broadcast that carries the same
 * FILENAME so a receiver can tell which cache it concerns.
 */
package com.garbenor.lagu_pramuka_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file FILENAME into an AudioCacheMap, registers it under that name and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR. MERGE_AND_DELETE is passed back when given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garbenor.lagu_pramuka_offline.extra.FILENAME");
        String action;
        try {
            // The map is registered only when the read succeeds, so a missing or unparsable file
            // makes no registerCacheMap call for that name.
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(this, filename));
            action = "com.garbenor.lagu_pramuka_offline.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.garbenor.lagu_pramuka_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            action = "com.garbenor.lagu_pramuka_offline.AudioCacheLoader.broadcast.ERROR";
        }

        Intent myIntent = new Intent(action);
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        myIntent.putExtra("com.garbenor.lagu_pramuka_offline.extra.FILENAME", filename);
        // The flag is copied only when the request had it, so a receiver can use hasExtra to tell
        // an absent flag from false.
        if (intent.hasExtra("com.garbenor.lagu_pramuka_offline.extra.MERGE_AND_DELETE")) {
            myIntent.putExtra("com.garbenor.lagu_pramuka_offline.extra.MERGE_AND_DELETE",
                    intent.getBooleanExtra("com.garbenor.lagu_pramuka_offline.extra.MERGE_AND_DELETE", false));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(myIntent);
    }
}
