/*
 * Runs on an IntentService worker thread: reads a saved cache map from the app's files folder,
 * registers it with AudioCacheService, and reports the outcome as a local broadcast whose action
 * ends in LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. The broadcast carries the file name and
 * passes MERGE_AND_DELETE back unchanged for the receiver to act on.
 */
package com.solvetra.kaza.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the file FILENAME into a new map and registers it with AudioCacheService under that name.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.kaza.music.extra.FILENAME");
        // Stays FILE_NOT_FOUND when the preference marks the file missing, so no read is tried.
        String result = "FILE_NOT_FOUND";
        // A file that AudioCacheService marked not found is not loaded again.
        if (!getSharedPreferences("AudioCacheService", MODE_PRIVATE)
                 .getBoolean("notfound_" + filename, false)) {
            try (InputStream in = openFileInput(filename)) {
                // No DeleteListener: items evicted while loading past the size limit lose their
                // files without a callback.
                AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                cache.load(in);
                // A map read after the service is destroyed is not registered.
                result = "CANCELLED";
                if (!cancelled) {
                    AudioCacheService.registerCache(filename, cache);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcastIntent = new Intent("com.example.kaza.music.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.kaza.music.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.example.kaza.music.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.example.kaza.music.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
