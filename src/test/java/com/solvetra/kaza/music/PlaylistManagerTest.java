/*
 * Drives PlaylistManager end to end by starting it with request intents and waiting for its local
 * broadcasts. The tests cover expanding tracks from resource arrays, saving to and loading from
 * the files directory, rejecting stale or missing files, cancelling a queued load, and reading the
 * stored status. save writes a file that the load tests then read. Each test resets the broadcast
 * manager first so earlier receivers are gone.
 */
package com.solvetra.kaza.music;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import static com.solvetra.kaza.music.PlaylistManager.*;
import static com.solvetra.kaza.music.Broadcasts.await;
import static com.solvetra.kaza.music.Broadcasts.listen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix for extras that the test names by hand, e.g. EXTRA + "FILES_RES_ID".
     */
    private static final String EXTRA = "com.solvetra.kaza.music.PlaylistManager.extra.";
    /**
     * Broadcast actions are this prefix plus a name, e.g. BROADCAST + "PLAYLIST_SAVED".
     */
    private static final String BROADCAST = getActionPrefix() + "broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Broadcasts.reset();
    }

    /**
     * Builds an explicit intent to PlaylistManager whose action is the prefix, then "action.",
     * then the given name, such as "SAVE".
     */
    private Intent request(String action) {
        return new Intent(getActionPrefix() + "action." + action, null, app,
            PlaylistManager.class);
    }

    /**
     * Starts the manager with the request and returns the first of the named broadcasts.
     */
    private Intent run(Intent request, String... broadcasts) throws InterruptedException {
        // The receiver is registered before the service starts, so a broadcast sent quickly is not
        // missed.
        List<Intent> received = listen(broadcasts);
        Robolectric.buildService(PlaylistManager.class, request)
                   .create().startCommand(0, 1);
        await(() -> !received.isEmpty());
        return received.get(0);
    }

    /**
     * Saves a one-track playlist under the given file name.
     */
    private void save(String id, String filename) throws InterruptedException {
        Playlist playlist = new Playlist();
        playlist.id = id;
        playlist.tracks.add(new Playlist.Track("a.mp3", "A", "First", "audio/mpeg"));
        setCurrentPlaylist(playlist);
        run(request("SAVE").putExtra(EXTRA_FILENAME, filename), BROADCAST + "PLAYLIST_SAVED");
        // Clearing the current playlist afterwards means a later load can only get its tracks from
        // the file.
        setCurrentPlaylist(null);
    }

    @Test
    public void expandTakesTracksFromArraysAndSaves() throws Exception {
        Playlist playlist = new Playlist();
        playlist.id = "mix";
        setCurrentPlaylist(playlist);
        // run waits only for the saved broadcast, so the expanded one is collected separately and
        // checked afterwards.
        List<Intent> expanded = listen(BROADCAST + "PLAYLIST_EXPANDED");

        run(request("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                             .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                             .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                             .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                             .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
                             .putExtra(EXTRA_FILENAME, "mix"),
            BROADCAST + "PLAYLIST_SAVED");

        // get(0) throws if no expanded broadcast arrived before the save finished.
        assertEquals("mix", expanded.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist result = getCurrentPlaylist();
        // The manager hands the very same playlist object to AudioService.
        assertSame(result, AudioService.playlist);
        assertEquals(2, result.tracks.size());
        // Index 1 of each resource array becomes the second track's fields.
        assertEquals("track_two.mp3", result.tracks.get(1).file);
        assertEquals("Track two", result.tracks.get(1).title);
        assertEquals("The second track", result.tracks.get(1).description);
        assertEquals("audio/mpeg", result.tracks.get(1).type);
        // The save wrote a file named by EXTRA_FILENAME into the app's files directory.
        assertTrue(new File(app.getFilesDir(), "mix").exists());
    }

    @Test
    public void savedPlaylistLoadsFresh() throws Exception {
        save("saved", "saved");

        Intent loaded = run(createLoadIntent(app, "saved"), BROADCAST + "PLAYLIST_LOADED");

        assertEquals("saved", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals("A", getCurrentPlaylist().tracks.get(0).title);
        assertSame(getCurrentPlaylist(), AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
    }

    @Test
    public void staleOrMissingFileIsNotLoaded() throws Exception {
        save("old", "old");
        // The pause makes the saved file older than the 5 ms maximum age passed below.
        Thread.sleep(10);

        Intent stale = run(createLoadIntent(app, "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L),
            BROADCAST + "PLAYLIST_NOT_LOADED");
        // No file was ever saved under this name, so the status is NOT_FOUND rather than STALE.
        Intent missing = run(createLoadIntent(app, "missing"), BROADCAST + "PLAYLIST_NOT_LOADED");

        assertEquals("STALE", stale.getStringExtra(EXTRA_STATUS));
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void cancelDuringLoad() throws Exception {
        save("cancelled", "cancelled");
        List<Intent> errors = listen(ACTION_ERROR);
        ServiceController<PlaylistManager> controller =
            Robolectric.buildService(PlaylistManager.class,
                createLoadIntent(app, "cancelled")).create();
        // The worker looper is paused so the load stays queued and the cancel can be delivered
        // before it runs.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).pause();

        controller.startCommand(0, 1);
        controller.get().onStartCommand(request("CANCEL"), 0, 2);
        // Releasing the looper lets the queued load run after the cancel, which yields the
        // CANCELLED_LOADING error.
        shadowOf(worker).unPause();
        await(() -> !errors.isEmpty());

        assertEquals("CANCELLED_LOADING", errors.get(0).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void statusHelpersReadTheStoredStatus() {
        // With nothing stored yet, the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(app));
        String[] stored = {"EXPANDING", "LOADING", "SAVING", "FRESH"};
        // Columns are isExpanding, isLoadingOrExpanding and isSavingOrExpanding. For example, the
        // LOADING row is {false, true, false}, and only EXPANDING satisfies all three.
        boolean[][] expected = {{true, true, true}, {false, true, false}, {false, false, true},
                                {false, false, false}};
        for (int i = 0; i < stored.length; i++) {
            // Writes the status straight into the manager's preferences; commit is synchronous, so
            // the reads below see it.
            app.getSharedPreferences("com.solvetra.kaza.music.Audioplayer_1585307986_50cebdb3fb.PlaylistManager", 0)
               .edit().putString(PREFERENCES_KEY_STATUS, stored[i]).commit();
            assertEquals(PlaylistStatus.valueOf(stored[i]), readStatus(app));
            assertEquals(expected[i][0], isExpanding(app));
            assertEquals(expected[i][1], isLoadingOrExpanding(app));
            assertEquals(expected[i][2], isSavingOrExpanding(app));
        }
    }
}
