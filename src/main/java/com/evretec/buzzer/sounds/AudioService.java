package com.evretec.buzzer.sounds;

/**
 * Stand-in for the app's player, which is not among these files: it only keeps the playlist that
 * the PlaylistManager hands it, the one the player is to play.
 */
public class AudioService {
    /**
     * Volatile because it is written on PlaylistManager's worker thread and read from other
     * threads.
     */
    static volatile Playlist playlist;

    /**
     * Both methods replace the playlist outright; the last call wins.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
