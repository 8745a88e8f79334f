/*
 * Stand-in for the player service, which is not in these sources: its two hooks keep the playlist
 * handed to the player.
 */
package com.garbenor.lagu_pramuka_offline;

public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }
}
