package com.solvetra.kaza.music;

/**
 * Stand-in for the app's player, which is not part of this code: it keeps the playlist that it is
 * handed to play.
 */
public class AudioService {

    /**
     * Volatile because PlaylistManager sets it from its worker thread.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
