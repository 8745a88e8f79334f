package com.garbenor.lagu_pramuka_offline;

import android.os.Environment;

public class StorageChecker {

    /**
     * True when shared storage is mounted for reading and writing.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
