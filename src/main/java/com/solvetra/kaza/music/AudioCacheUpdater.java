/*
 * Takes the map registered under AUDIO_CACHE_FILENAME, else reads it from that file, else starts
 * an empty one; sets the key's flag, status and path; writes the map back to the file; then sends
 * a local broadcast ending in SAVED or ERROR that repeats every extra of the request. A registered
 * map is changed in place, so its holders see the new state at once.
 */
package com.solvetra.kaza.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records in the cache file AUDIO_CACHE_FILENAME, other than the one in use, that KEY is
 * downloaded at PATH.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started through startForegroundService, so it must go to the foreground.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                                             .setSmallIcon(android.R.drawable.stat_sys_download)
                                             .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored without a broadcast.
        if (!"com.example.kaza.music.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.example.kaza.music.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.kaza.music.extra.KEY");
        String result = "ERROR";
        try {
            // The registered map, else the one in its file, else a new one.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // This map is not registered; only the file keeps the change.
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try (InputStream in = openFileInput(filename)) {
                    cache.load(in);
                } catch (FileNotFoundException e) {
                }
            }
            // The flag is set first so the item exists; getItem below would otherwise hand back an
            // unstored empty item and the path would be lost.
            cache.setFlag(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.getItem(key).cachePath = intent.getStringExtra("com.example.kaza.music.extra.PATH");
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.save(out);
            }
            result = "SAVED";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        Intent broadcastIntent = new Intent("com.example.kaza.music.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
