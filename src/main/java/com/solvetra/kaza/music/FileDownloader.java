/*
 * Downloads one URL per intent into a local file and reports each step as a local broadcast ending
 * in DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED or ERROR. A request is checked first against an
 * existing target, then the HTTP status and the content type, before any byte is written.
 * onDestroy sets a flag the copy loop reads, so stopping the service stops the copy.
 */
package com.solvetra.kaza.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Runs one download at a time on its worker thread. The file is written beside TO_PATH and
 * renamed once whole. Every broadcast carries the extras of the request.
 */
public class FileDownloader extends IntentService {

    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // A download still running when the service is stopped ends in CANCELLED.
        cancelled = true;
        super.onDestroy();
    }

    private Intent result(Intent request, String name) {
        Intent broadcastIntent = new Intent("com.example.kaza.music.FileDownloader.broadcast." + name);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(request);
        return broadcastIntent;
    }

    private void send(Intent broadcastIntent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    private void sendError(Intent request, String message) {
        send(result(request, "ERROR").putExtra("com.example.kaza.music.extra.ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File toFile = new File(intent.getStringExtra("com.example.kaza.music.extra.TO_PATH"));
        // Without OVERWRITE an existing target is reported DOWNLOADED with no request made.
        if (!intent.getBooleanExtra("com.example.kaza.music.extra.OVERWRITE", false) &&
            toFile.exists()) {
            send(result(intent, "DOWNLOADED"));
            return;
        }
        // Same name as AudioCacheMap.createTempPath gives for the same cache path.
        File partFile = new File(toFile.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            // A malformed URL throws MalformedURLException, an IOException, and ends in ERROR.
            connection = (HttpURLConnection)new URL(
                intent.getStringExtra("com.example.kaza.music.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept",
                intent.getStringExtra("com.example.kaza.music.extra.ACCEPT_HEADER"));
            int responseCode = connection.getResponseCode();
            // "text/html; charset=utf-8" is compared as "text/html".
            String contentType = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> unacceptable =
                intent.getStringArrayListExtra("com.example.kaza.music.extra.UNACCEPTABLE_MIME_TYPES");
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // e.g. "404 Not Found"; nothing is written for a non-200 reply.
                sendError(intent, responseCode + " " + connection.getResponseMessage());
                return;
            }
            // A null list accepts every type; a missing Content-Type header is compared as the
            // string "null".
            if (unacceptable != null && unacceptable.contains(contentType)) {
                sendError(intent, "Unacceptable content type " + contentType);
                return;
            }
            send(result(intent, "DOWNLOADING"));
            // -1 when the server sends no length, so TOTAL_BYTES can be -1.
            long total = connection.getContentLength();
            long progress = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                // cancelled is checked before each read, so a stop ends the copy within one
                // buffer.
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    progress += n;
                    // One PROGRESS per read of up to 8192 bytes; for 20000 bytes read in full
                    // buffers PROGRESS_BYTES goes 8192, 16384, 20000.
                    send(result(intent, "PROGRESS")
                             .putExtra("com.example.kaza.music.extra.PROGRESS_BYTES", progress)
                             .putExtra("com.example.kaza.music.extra.TOTAL_BYTES", total));
                }
            }
            if (cancelled) {
                // The partial file is removed so no half download remains.
                partFile.delete();
                send(result(intent, "CANCELLED"));
            }
            else if (partFile.renameTo(toFile)) {
                send(result(intent, "DOWNLOADED"));
            }
            else {
                sendError(intent, "Unable to write " + toFile);
            }
        } catch (IOException e) {
            partFile.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
