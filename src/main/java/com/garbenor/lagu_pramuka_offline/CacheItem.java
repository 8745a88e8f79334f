package com.garbenor.lagu_pramuka_offline;

/**
 * One entry of an AudioCacheMap: a source URI and the local file it is downloaded to.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String sourceUri;
    String filePath = "";
    boolean downloaded;
    Status status = Status.READY;
    int progress;

    CacheItem(String sourceUri) {
        this.sourceUri = sourceUri;
    }

    static CacheItem empty() {
        return new CacheItem("");
    }
}
