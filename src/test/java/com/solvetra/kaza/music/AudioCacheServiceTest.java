/*
 * Robolectric tests of AudioCacheService against a local HTTP server. Each test starts the
 * service, drives it through the controller methods or onStartCommand actions, then runs by hand
 * whichever service it started (FileDownloader, AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater) and waits for the local broadcast that reports the result. hits counts
 * requests, so a test can tell a fetch from a cache hit.
 */
package com.solvetra.kaza.music;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static com.solvetra.kaza.music.Broadcasts.await;
import static com.solvetra.kaza.music.Broadcasts.listen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String EXTRA = "com.example.kaza.music.extra.";
    /**
     * Actions the tests listen for are this prefix plus an outcome such as DOWNLOADED or DELETED.
     */
    private static final String BROADCAST = "com.example.kaza.music.AudioCache.broadcast.";
    private static final byte[] AUDIO = "audio bytes".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Broadcasts.reset();
        // Serves AUDIO as audio, and as an HTML page under a name ending in .html.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // A known length of 11 bytes, so FileDownloader's TOTAL_BYTES is 11 rather than -1.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * The port is the one the system picked for port 0 in setUp.
     */
    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private AudioCacheService start() {
        // Only onCreate runs; tests call onStartCommand themselves.
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /**
     * Runs the service that AudioCacheService started next, as Android would.
     */
    private <T extends android.app.Service> void runStarted(Class<T> serviceClass) {
        // Removes the next started intent, fails if it is for another class, then starts that
        // service with it; an IntentService handles it on its worker thread, so callers await its
        // broadcast.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
    }

    private void download(AudioCacheService service, String url, List<Intent> downloaded)
        throws InterruptedException {
        // Counting before the request lets the helper wait for one more broadcast when the list
        // already holds some.
        int before = downloaded.size();
        service.onStartCommand(new Intent("com.example.kaza.music.AudioCache.action.DOWNLOAD")
                                   .putExtra(EXTRA + "FROM_URI", url), 0, 1);
        runStarted(FileDownloader.class);
        await(() -> downloaded.size() > before);
    }

    @Test
    public void boundClientStatusChangesAreBroadcast() {
        AudioCacheService service = start();
        // The binder hands back the service itself, used here only through the controller
        // interface.
        AudioCacheController controller =
            (AudioCacheController)((LocalBinder<?>)service.onBind(new Intent())).getService();
        List<Intent> changes = listen(BROADCAST + "STATUS_CHANGE");

        controller.setItemStatus("song", CacheItem.Status.DOWNLOADED);
        controller.setItemPriorityState("song", 2, CacheItem.Status.QUEUED);
        // Runs the posted broadcasts so both reach the list.
        shadowOf(Looper.getMainLooper()).idle();

        // Each call moved the status, READY to DOWNLOADED then to QUEUED, so both count as
        // changes.
        assertEquals(2, changes.size());
        assertEquals("DOWNLOADED", changes.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("QUEUED", changes.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("song", changes.get(1).getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void itemPastMaxSizeIsEvictedWithItsFile() throws Exception {
        AudioCacheService service = start();
        List<Intent> deleted = listen(BROADCAST + "DELETED");
        // Added first and touched by getCachePath before the loop, so after defaultCacheSize newer
        // items it is the one evicted.
        service.setItemFlag(url("oldest.mp3"), true);
        File oldest = new File(service.getCachePath(url("oldest.mp3")));
        // The cache folder may not exist yet.
        oldest.getParentFile().mkdirs();
        Files.write(oldest.toPath(), AUDIO);

        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setItemPriority(url("track" + i), i);
        }
        // Delivers the DELETED broadcast posted during eviction.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(oldest.exists());
        assertFalse(service.isPresent(url("oldest.mp3")));
        assertEquals(url("oldest.mp3"), deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void selectCacheCarriesItemsIntoTheSelectedMap() {
        AudioCacheService service = start();
        service.setItemFlag("song", true);
        AudioCacheMap selected = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        AudioCacheService.registerCache("selected", selected);

        // With true, the test expects the item set before the call to be in the selected map and
        // still visible through the service.
        service.selectCache("selected", true);

        assertTrue(selected.isCached("song"));
        assertTrue(service.isCached("song"));
    }

    @Test
    public void downloadCachesTheFileAndAutoplays() throws Exception {
        AudioCacheService service = start();
        List<Intent> downloaded = listen(BROADCAST + "DOWNLOADED");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("play"),
            PendingIntent.FLAG_IMMUTABLE);

        service.onStartCommand(new Intent("com.example.kaza.music.AudioCache.action.DOWNLOAD")
                                   .putExtra(EXTRA + "FROM_URI", url("song.mp3"))
                                   .putExtra(EXTRA + "AUTOPLAY", true)
                                   .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
        runStarted(FileDownloader.class);
        // Waits for the download broadcast from the worker thread.
        await(() -> !downloaded.isEmpty());

        String path = service.getCachePath(url("song.mp3"));
        assertEquals(path, downloaded.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(url("song.mp3")));
        // Once the download ends the service must have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        // The autoplay PendingIntent's broadcast is the first one the app sent.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void cachedUrlIsNotFetchedAgainUnlessOverwritten() throws Exception {
        AudioCacheService service = start();
        List<Intent> downloaded = listen(BROADCAST + "DOWNLOADED");
        List<Intent> cached = listen(BROADCAST + "ALREADY_IN_CACHE");
        // First fetch: hits becomes 1.
        download(service, url("cached.mp3"), downloaded);

        // Without overwrite the file on disk answers: ALREADY_IN_CACHE, no service started, no
        // request.
        assertTrue(service.download(url("cached.mp3"), false, false, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, cached.size());
        assertNull(shadowOf(app).getNextStartedService());

        // With overwrite the URL is fetched again, making hits 2.
        assertTrue(service.download(url("cached.mp3"), true, false, null));
        runStarted(FileDownloader.class);
        await(() -> downloaded.size() == 2);
        // Two requests in all: the ALREADY_IN_CACHE answer fetched nothing.
        assertEquals(2, hits.get());
    }

    @Test
    public void refusedContentTypeEndsInError() throws Exception {
        AudioCacheService service = start();
        List<Intent> errors = listen(BROADCAST + "ERROR");

        // The .html reply comes as text/html; the test expects it refused after the request was
        // accepted.
        assertTrue(service.download(url("page.html"), false, false, null));
        runStarted(FileDownloader.class);
        await(() -> !errors.isEmpty());

        assertEquals(CacheItem.Status.ERROR, service.getItem(url("page.html")).status);
        // Neither the cache file nor the part file may remain after the refusal.
        assertFalse(new File(service.getCachePath(url("page.html"))).exists());
        assertFalse(new File(service.getTempPath(url("page.html"))).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void offlineDownloadReturnsFalseWithoutNotification() {
        AudioCacheService service = start();
        ConnectivityManager connectivity =
            (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so ConnectivityChecker reports offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // Expected to fail at once: false, no foreground notification and no service started.
        assertFalse(service.download(url("offline.mp3"), false, false, null));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService service = start();
        List<Intent> downloaded = listen(BROADCAST + "DOWNLOADED");
        List<Intent> deleted = listen(BROADCAST + "DELETED");
        download(service, url("deleted.mp3"), downloaded);
        File file = new File(service.getCachePath(url("deleted.mp3")));
        assertTrue(file.exists());

        // DELETE needs no helper service; the test waits for the DELETED broadcast.
        service.onStartCommand(new Intent("com.example.kaza.music.AudioCache.action.DELETE")
                                   .putExtra(EXTRA + "FROM_URI", url("deleted.mp3")), 0, 2);
        await(() -> !deleted.isEmpty());

        assertFalse(file.exists());
        // The flag is cleared along with the file.
        assertFalse(service.isCached(url("deleted.mp3")));
    }

    @Test
    public void savedCacheIsLoadedBackByANewService() throws Exception {
        AudioCacheService first = start();
        List<Intent> saved = listen(BROADCAST + "SAVED");
        List<Intent> loaded = listen(BROADCAST + "LOADED");
        first.setItemFlag("song", true);

        first.onStartCommand(new Intent("com.example.kaza.music.AudioCache.action.SAVE_CACHE")
                                 .putExtra(EXTRA + "FILENAME", "songs"), 0, 1);
        runStarted(AudioCacheSaver.class);
        await(() -> !saved.isEmpty());
        // As after a restart: nothing is registered under the file's name.
        AudioCacheService.registerCache("songs", null);

        AudioCacheService second = start();
        // Selecting a name with nothing registered is expected to start AudioCacheLoader for the
        // saved file.
        second.selectCache("songs", false);
        runStarted(AudioCacheLoader.class);
        await(() -> !loaded.isEmpty());

        // The flag written by the first service comes back through the file.
        assertTrue(second.isCached("song"));
        assertEquals("songs", loaded.get(0).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void statusChangedWhileSavingIsSavedAgain() throws Exception {
        AudioCacheService service = start();
        List<Intent> saved = listen(BROADCAST + "SAVED");
        Intent save = new Intent("com.example.kaza.music.AudioCache.action.SAVE_CACHE")
                          .putExtra(EXTRA + "FILENAME", "songs");
        service.onStartCommand(save, 0, 1);
        // The pauses put the request, the status change and the save run at different clock times.
        Thread.sleep(2);
        service.setItemStatus("song", CacheItem.Status.DOWNLOADED);
        Thread.sleep(2);
        runStarted(AudioCacheSaver.class);
        await(() -> !saved.isEmpty());

        // ONLY_IF_CHANGED: runStarted fails unless the service starts a saver again for the change
        // made during the first save.
        service.onStartCommand(save.putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        runStarted(AudioCacheSaver.class);
    }

    @Test
    public void downloadForAnotherCacheFileUpdatesThatFile() throws Exception {
        AudioCacheService service = start();
        List<Intent> downloaded = listen(BROADCAST + "DOWNLOADED");
        service.selectCache("earlier", false);
        // Drops the loader intent that selecting a cache starts.
        shadowOf(app).getNextStartedService();
        assertTrue(service.download(url("other.mp3"), false, false, null));
        // Kept to run later, after the selected cache has changed.
        Intent downloaderIntent = shadowOf(app).getNextStartedService();
        service.selectCache("later", false);
        shadowOf(app).getNextStartedService();

        Robolectric.buildService(FileDownloader.class, downloaderIntent).create().startCommand(0, 1);
        // peek leaves the intent in place for runStarted; the downloader's result makes the
        // service start the next one.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        runStarted(AudioCacheUpdater.class);
        await(() -> !downloaded.isEmpty());

        // The download went to the cache that was selected when it began, and only that one.
        assertTrue(AudioCacheService.getCache("earlier").isCached(url("other.mp3")));
        assertFalse(service.isPresent(url("other.mp3")));
        // AudioCacheUpdater wrote the earlier cache's file.
        assertTrue(new File(app.getFilesDir(), "earlier").exists());
        // Foreground ends even though the download belonged to another cache.
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
