/*
 * Callback that AudioCacheMap.setStatus invokes with the entry's URI and its new status.
 */
package com.garbenor.lagu_pramuka_offline;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
