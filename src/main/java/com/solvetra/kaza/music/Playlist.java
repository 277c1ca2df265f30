/*
 * Holds a playlist's metadata and tracks, with two ways to fill it. PlaylistFile reads it from or
 * writes it to one JSON line in the app's files folder; PlaylistExpander builds it from parallel
 * arrays. Both keep a volatile state that another thread can set to CANCELLED, which their loops
 * check between tracks.
 */
package com.solvetra.kaza.music;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Metadata fields may be null: both loaders fill absent values with null.
 */
public class Playlist {

    /**
     * Any field may be null, as optString(name, null) reads absent keys that way.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public String genre;
    public List<Track> tracks = new ArrayList<>();

    Playlist() {
    }

    /**
     * Copies the loaded fields; the tracks list is the same object, so adding to one adds to the
     * other. Read it only after load finished.
     */
    public Playlist(PlaylistFile file, Context context) {
        Playlist loaded = file.playlist;
        id = loaded.id;
        title = loaded.title;
        description = loaded.description;
        author = loaded.author;
        artwork = loaded.artwork;
        genre = loaded.genre;
        tracks = loaded.tracks;
    }

    /**
     * The saved form: one line of JSON in the app's files folder, with the time of saving.
     */
    public static class PlaylistFile {

        public enum FileLoadState { NOT_STARTED, RUNNING, CANCELLED, FAILED, FINISHED }

        /**
         * Volatile so a CANCELLED set on another thread is seen by load's loop.
         */
        public volatile FileLoadState state = FileLoadState.NOT_STARTED;
        /**
         * Epoch milliseconds read from the file; save writes the current time but leaves this
         * field as it is.
         */
        public long timestamp;
        /**
         * load appends to this playlist's tracks, so each load needs a fresh PlaylistFile or
         * tracks repeat.
         */
        private final Playlist playlist;

        public PlaylistFile() {
            this(new Playlist());
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileLoadState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException for a missing file; content that cannot be parsed leaves
         * the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // Set before the file opens, so a missing file throws with the state still RUNNING.
            state = FileLoadState.RUNNING;
            try (BufferedReader reader = new BufferedReader(
                     new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                // An empty file yields a null line, read as "null", which is not a JSON object and
                // ends in FAILED.
                JSONObject json = new JSONObject(String.valueOf(reader.readLine()));
                // timestamp and tracks are required and throw JSONException when absent; the
                // metadata keys are optional.
                timestamp = json.getLong("timestamp");
                playlist.id = json.optString("id", null);
                playlist.title = json.optString("title", null);
                playlist.description = json.optString("description", null);
                playlist.author = json.optString("author", null);
                playlist.artwork = json.optString("artwork", null);
                playlist.genre = json.optString("genre", null);
                JSONArray tracks = json.getJSONArray("tracks");
                // Checked before each track; a cancel keeps the tracks read so far.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    playlist.tracks.add(new Track(track.optString("file", null),
                        track.optString("title", null), track.optString("description", null),
                        track.optString("type", null)));
                }
                // A cancelled load keeps the state CANCELLED instead of FINISHED.
                if (!isCancelled()) {
                    state = FileLoadState.FINISHED;
                }
            } catch (JSONException e) {
                // Tracks parsed before the bad one stay in the list.
                state = FileLoadState.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            // JSONObject.put with a null value drops the key, and load's optString(name, null)
            // reads it back as null.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                                               .put("description", track.description)
                                               .put("type", track.type));
                }
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                                                  .put("id", playlist.id)
                                                  .put("title", playlist.title)
                                                  .put("description", playlist.description)
                                                  .put("author", playlist.author)
                                                  .put("artwork", playlist.artwork)
                                                  .put("genre", playlist.genre)
                                                  .put("tracks", tracks);
                // Written without a newline, as the one line load reads.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist with one track for each file; the other arrays are read at the same index.
     */
    public static class PlaylistExpander {

        public enum ExpandState { NOT_STARTED, RUNNING, CANCELLED, FINISHED }

        /**
         * Volatile so cancel from another thread stops build's loop.
         */
        public volatile ExpandState state = ExpandState.NOT_STARTED;
        public String description;
        public String author;
        public String artwork;
        public String genre;
        private final String id;
        private final String title;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Must be called before build, with titles, descriptions and trackTypes at least as long
         * as files; the arrays are kept, not copied.
         */
        public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions,
                                           String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * Null when cancelled.
         */
        public Playlist build() {
            state = ExpandState.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.genre = genre;
            for (int i = 0; i < files.length; i++) {
                // Checked before each track; a cancel mid-build drops the partial playlist.
                if (isCancelled()) {
                    return null;
                }
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            state = ExpandState.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
