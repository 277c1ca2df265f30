/*
 * Runs as a foreground IntentService: looks up the map registered under FILENAME, writes it as
 * that file in the app's files folder, and sends a local broadcast ending in SAVED, CANCELLED or
 * ERROR with the file name.
 */
package com.solvetra.kaza.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that file in the app's files folder.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Differs from AudioCacheUpdater's 3, so the two services' notifications stay apart.
     */
    private static final int NOTIFICATION_ID = 2;

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.kaza.music.extra.FILENAME");
        // Null when nothing is registered under the name, which reports ERROR without touching the
        // file.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        }
        else if (cache != null) {
            // openFileOutput in MODE_PRIVATE replaces any earlier content of the file.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.save(out);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                // A failed write reports ERROR; result only becomes SAVED after save returns.
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent("com.example.kaza.music.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.kaza.music.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
