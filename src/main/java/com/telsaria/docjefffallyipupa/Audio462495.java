/*
 * Runs Audio462482's list, receiver and dialogs for a second album. Every hook is overridden, so
 * loads, broadcasts and expands go through Audio462495_PlaylistManager and its getLoadedPlaylist
 * and setLoadedPlaylist. The playlist file becomes "audio462495.playlist". Its own helper classes
 * work on this subclass, and its Shoutcast listener stores error text in lastBadHtml instead of
 * lastHtml.
 */
package com.telsaria.docjefffallyipupa;

import android.content.Intent;

/**
 * The album screen of Audio462482 for another album, with its own PlaylistManager.
 */
public class Audio462495 extends Audio462482 {
    /**
     * Holds the text of the last Shoutcast error that Audio462495_ShoutcastInfoListener kept, for
     * codes -1 and -3.
     */
    String lastBadHtml;

    @Override
    String actionPrefix() {
        return Audio462495_PlaylistManager.getKeyPrefix();
    }

    @Override
    Class<?> managerClass() {
        return Audio462495_PlaylistManager.class;
    }

    @Override
    Intent loadIntent() {
        return Audio462495_PlaylistManager.createLoadIntent(this, playlistFile());
    }

    @Override
    Playlist managerPlaylist() {
        return Audio462495_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio462495_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    String playlistId() {
        // With the inherited final playlistFile, this gives "audio462495.playlist".
        return "audio462495";
    }

    @Override
    int[] trackArrays() {
        // Must keep the files, titles, descriptions, track types order that the inherited receiver
        // relies on.
        return new int[] {R.array.audio462495_files, R.array.audio462495_titles,
                R.array.audio462495_descriptions, R.array.audio462495_track_types};
    }

    @Override
    ShoutcastInfoFetcher.ResultListener shoutcastInfoListener(AudioItem item) {
        return new Audio462495_ShoutcastInfoListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio462495_TrackInfoCallback(this, item);
    }

    @Override
    Runnable plainTrackInfo(AudioItem item) {
        return new Audio462495_PlainTrackInfo(this, item);
    }

    @Override
    Runnable trackInfoTimeout() {
        return new Audio462495_TrackInfoTimeout(this);
    }
}
