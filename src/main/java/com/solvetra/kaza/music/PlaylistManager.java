/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step records a PlaylistStatus both in a field and in SharedPreferences, so other components
 * can read progress through the static is… helpers without binding. Results go out as local
 * broadcasts carrying the filename, playlist id and status. A loaded or expanded playlist is kept
 * in the static currentPlaylist, which expand and save take as input, so those need an earlier
 * load or setCurrentPlaylist. Cancellation arrives through onStartCommand on the main thread and
 * sets volatile state that the worker checks.
 */
package com.solvetra.kaza.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
    public static final String PACKAGE_PREFIX = "com.solvetra.kaza.music.Audioplayer_1585307986_50cebdb3fb.PlaylistManager.";
    private static final String ACTION_BROADCAST_PREFIX = PACKAGE_PREFIX + "broadcast.";
    public static final String ACTION_ERROR = (ACTION_BROADCAST_PREFIX + "ERROR");
    private static final String ACTION_REQUEST_PREFIX = PACKAGE_PREFIX + "action.";
    private static final String ACTION_CANCEL = (ACTION_REQUEST_PREFIX + "CANCEL");
    private static final String ACTION_EXPAND_PLAYLIST = (ACTION_REQUEST_PREFIX + "EXPAND");
    private static final String ACTION_LOAD_PLAYLIST = (ACTION_REQUEST_PREFIX + "LOAD");
    /**
     * One day; used only when a load intent lacks the max-age extra.
     */
    private static final long ACTION_LOAD_PLAYLIST_MAX_AGE_MILLISECS = 86400000;
    private static final String ACTION_SAVE_PLAYLIST = (ACTION_REQUEST_PREFIX + "SAVE");
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solvetra.kaza.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.solvetra.kaza.music.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.solvetra.kaza.music.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.solvetra.kaza.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.solvetra.kaza.music.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solvetra.kaza.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.solvetra.kaza.music.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.solvetra.kaza.music.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solvetra.kaza.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PREFERENCES_FILE_NAME = "com.solvetra.kaza.music.Audioplayer_1585307986_50cebdb3fb.PlaylistManager";
    public static final String PREFERENCES_KEY_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance and is shared with other classes through the
     * static accessors.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so onStartCommand and onDestroy can cancel work that is still running on the
     * worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Passes a max age of 0, which turns off the age check, so a playlist file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD_PLAYLIST, null, context, PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns a playlist only when the file loads, is not cancelled or FAILED, and is fresh
     * enough. It sets FRESH, STALE, NOT_FOUND or ERROR_LOADING; a cancelled or FAILED load leaves
     * the status as the caller set it. Example: a max age of 86400000 against a file timestamp
     * 90000000 ms old gives STALE and null. A timestamp in the future (negative delta) is also
     * stale unless the max age is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stored in the field before loading so a cancel can mark this object CANCELLED while load
        // runs.
        playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (this.playlistFile != null) {
            try {
                // Taken before load, so the time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                if (!this.playlistFile.isCancelled() && this.playlistFile.state != Playlist.PlaylistFile.FileLoadState.FAILED) {
                    long delta = now - this.playlistFile.timestamp;
                    if (maxAgeMillisecs <= 0 || (delta >= 0 && delta <= maxAgeMillisecs)) {
                        playlist = new Playlist(this.playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before any broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * An absent key reads as UNKNOWN; a stored string that is not a constant name makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        SharedPreferences prefs = cw.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        return (prefs == null || !prefs.contains(PREFERENCES_KEY_STATUS)) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(prefs.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix() {
        return PACKAGE_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
     * without touching any file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field while writing; onDestroy does not cancel it while status is SAVING.
        this.playlistFile = new Playlist.PlaylistFile(playlist);
        if (this.playlistFile != null) {
            try {
                this.playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Persists each change so readStatus in other components sees the current step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFERENCES_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences.Editor prefsEditor;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (!(prefs == null || (prefsEditor = prefs.edit()) == null)) {
            prefsEditor.putString(key, status.name());
            // commit writes synchronously, so the status is stored before the worker moves to the
            // next step.
            prefsEditor.commit();
        }
    }

    @Override
    public void onDestroy() {
        // A save is left to finish; only a load that has not finished is marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING && (this.playlistFile != null && (this.playlistFile.state == Playlist.PlaylistFile.FileLoadState.NOT_STARTED || this.playlistFile.state == Playlist.PlaylistFile.FileLoadState.RUNNING))) {
            this.playlistFile.state = Playlist.PlaylistFile.FileLoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.state == Playlist.PlaylistExpander.ExpandState.NOT_STARTED || this.expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means the one-day limit; createLoadIntent always sends 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ACTION_LOAD_PLAYLIST_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so even a successfully loaded
                    // playlist is reported as CANCELLED_LOADING once a cancel was seen.
                    if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored so later expand and save requests act on this playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why.
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the current playlist; without one it fails at once with
                // ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expanded = null;
                String playlistId = playlist.id;
                // All four array ids must name existing string-array resources; 0 is not a
                // resource id, so getStringArray would throw Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander copies the id, title and metadata of the current playlist,
                        // so the expanded playlist keeps them and gains the tracks from the
                        // arrays.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            this.expander.description = playlist.description;
                            this.expander.author = playlist.author;
                            this.expander.artwork = playlist.artwork;
                            this.expander.genre = playlist.genre;
                            expanded = this.expander.withTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during build takes precedence over any result.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before the broadcast and before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        // Runs after the expanded broadcast, so the final stored status becomes
                        // SAVED or ERROR_SAVING rather than EXPANDED.
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Marks SAVING before the call; savePlaylist then moves it to SAVED or
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else {
                ACTION_CANCEL.equals(action);
            }
        }
    }

    /**
     * Always includes the current status; filename and playlist id are added only when non-null,
     * so receivers must handle their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistFile.FileLoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status rather than the field, so they work from any component
     * even when the service is not running.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
