package com.solvetra.kaza.music;

/**
 * One cached URL. The flag says whether its file is in the cache.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Empty strings rather than null, so an item that was never filled in still saves and loads.
     */
    public String cachePath = "";
    public String tempPath = "";
    public boolean flag;
    public int priority;
    public Status status = Status.READY;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
