/*
 * Reads the artist, album and year tags of the first uri given on a background thread. It passes a
 * TrackInfo to the callback on the main thread, or null when the source cannot be opened or read.
 */
package com.telsaria.docjefffallyipupa;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track's uri off the main thread and hands them to the callback on the main
 * thread.
 */
public class TrackInfoTask extends AsyncTask<String, Void, TrackInfo> {
    private final TrackInfoCallback callback;

    TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload that takes a header map accepts network uris; no extra headers are sent
            // here.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (RuntimeException e) {
            // The source could not be read.
            return null;
        } finally {
            try {
                // release runs on every path, and its IOException is only printed, so it cannot
                // replace the result.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
