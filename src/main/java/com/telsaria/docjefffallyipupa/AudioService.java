/*
 * Keeps only the most recent playlist from either call. The field is volatile, so a playlist set
 * on one thread is seen by readers on another.
 */
package com.telsaria.docjefffallyipupa;

/**
 * The part of the player that the playlist managers call: it keeps the playlist to play. The player
 * itself is not part of these files.
 */
public class AudioService {
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
