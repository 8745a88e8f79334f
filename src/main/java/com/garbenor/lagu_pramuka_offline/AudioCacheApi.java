/*
 * Declares operations on audio cache entries keyed by source URI: queries of an entry's state and
 * local file, status and progress updates, and requests to enqueue, download, delete or pin.
 * getSourceUri alone works the other way, from a local file path back to its URI.
 */
package com.garbenor.lagu_pramuka_offline;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers the clients bound to it.
 */
public interface AudioCacheApi {
    String getCacheDirectory();
    boolean containsEntry(String fromUri);
    CacheItem getItem(String fromUri);
    boolean isCached(String fromUri);
    String getFilePath(String fromUri);
    String getSourceUri(String filePath);
    void setStatus(String fromUri, CacheItem.Status status);
    void setStatusWithProgress(String fromUri, int percent, CacheItem.Status status);
    void setProgress(String fromUri, int percent);
    boolean enqueueDownload(String fromUri);
    boolean deleteCached(String fromUri);
    void setPinned(String fromUri, boolean pinned);
    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
