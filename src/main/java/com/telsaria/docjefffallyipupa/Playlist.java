/*
 * Holds a playlist's album details and tracks, and offers two ways to fill one off the main
 * thread. PlaylistLoader turns a playlist into a JSON document in app-private storage and back,
 * stamping each write with the current time. PlaylistExpander assembles a playlist from parallel
 * string arrays. Both offer pending, running and cancelled checks that another thread can poll,
 * and both stop adding tracks once they are cancelled.
 */
package com.telsaria.docjefffallyipupa;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A named list of tracks with the album's details.
 */
public class Playlist {
    final String id;
    final String name;
    /**
     * read requires every one of these keys, and JSONObject.put with a null value drops the key,
     * so the "" defaults keep a written playlist readable.
     */
    String title = "";
    String author = "";
    String description = "";
    String imagePath = "";
    int version;
    /**
     * Track order survives a write and a read, since both walk the list and the JSON array by
     * index.
     */
    final List<AudioItem> items = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's private files. A manager
     * cancels it from the main thread while its worker thread reads, so state is volatile, and a
     * cancel is never overwritten.
     */
    static class PlaylistLoader {
        enum PlaylistLoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile PlaylistLoaderState state = PlaylistLoaderState.PENDING;
        /** When the file was written. */
        long timestamp;
        /**
         * Set by the constructor that takes a playlist, and replaced only by a read that parses
         * completely.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Once the state is CANCELLED, no later step can change it; any other state may be
         * replaced by the next step.
         */
        private void moveTo(PlaylistLoaderState next) {
            if (state != PlaylistLoaderState.CANCELLED)
                state = next;
        }

        /**
         * A missing file throws FileNotFoundException; a file that is not a playlist leaves the
         * state FAILED.
         */
        void read(Context context, String filename) throws IOException {
            // If openFileInput or the read that follows throws, the exception propagates and the
            // state stays RUNNING, because no catch here covers it.
            moveTo(PlaylistLoaderState.RUNNING);
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                // The lines are joined again with \n, which does not change how the JSON parses.
                text = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines().collect(Collectors.joining("\n"));
            }
            // A missing key or a wrong type raises JSONException, so timestamp and playlist are
            // assigned only after every key has been read.
            try {
                JSONObject json = new JSONObject(text);
                Playlist read = new Playlist(json.getString("id"), json.getString("name"));
                read.title = json.getString("title");
                read.author = json.getString("author");
                read.description = json.getString("description");
                read.imagePath = json.getString("imagePath");
                read.version = json.getInt("version");
                JSONArray tracks = json.getJSONArray("items");
                // A cancel ends the track loop early; the partly filled playlist and its timestamp
                // are still stored, while moveTo leaves the state at CANCELLED.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    read.items.add(new AudioItem(track.getString("file"), track.getString("title"),
                            track.getString("description"), track.getString("type")));
                }
                timestamp = json.getLong("timestamp");
                playlist = read;
                moveTo(PlaylistLoaderState.DONE);
            } catch (JSONException e) {
                moveTo(PlaylistLoaderState.FAILED);
            }
        }

        /** Writes the playlist, stamped with the time of writing. */
        void write(Context context, String filename) throws IOException {
            moveTo(PlaylistLoaderState.RUNNING);
            // The stamp is taken before the JSON is built and stays in the field even if the write
            // then fails.
            timestamp = System.currentTimeMillis();
            String text;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("file", item.file).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }
                text = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("title", playlist.title).put("author", playlist.author)
                        .put("description", playlist.description).put("imagePath", playlist.imagePath)
                        .put("version", playlist.version).put("timestamp", timestamp)
                        .put("items", tracks).toString();
            } catch (JSONException e) {
                // A JSON failure is reported both ways: the state becomes FAILED and the caller
                // gets an IOException.
                moveTo(PlaylistLoaderState.FAILED);
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of that name. An I/O failure while opening or
            // writing propagates and leaves the state RUNNING.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            moveTo(PlaylistLoaderState.DONE);
        }

        /**
         * Returns the playlist given to the constructor or stored by the last read, or null when
         * neither has happened.
         */
        Playlist toPlaylist(Context context) {
            return playlist;
        }

        boolean isPending() {
            return state == PlaylistLoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == PlaylistLoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist from arrays of track details. A manager cancels it from the main thread
     * while its worker thread adds tracks.
     */
    static class PlaylistExpander {
        /**
         * These album details reach the playlist only in build, so they can be set at any time
         * before it is called.
         */
        String title = "";
        String author = "";
        String description = "";
        String imagePath = "";
        int version;
        private final Playlist playlist;
        /**
         * The three flags are volatile so that a polling thread sees the progress of addTracks and
         * a cancel made from another thread.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /** One track per file; a missing title, description or type is "". */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // started is set before the first track is added, so isRunning is true for the whole
            // loop unless a cancel comes.
            started = true;
            // files sets the number of tracks. The other arrays may be shorter but not null, since
            // valueAt reads their length and a null array throws NullPointerException.
            for (int i = 0; i < files.length && !cancelled; i++) {
                playlist.items.add(new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i), valueAt(trackTypes, i)));
            }
            // finished is set even when a cancel cut the loop short, so isRunning turns false in
            // either case.
            finished = true;
            return this;
        }

        private static String valueAt(String[] values, int i) {
            // Example: with three files and titles {"A"}, tracks 1 and 2 get "" as their title.
            return i < values.length ? values[i] : "";
        }

        /** The playlist, or null once cancelled. */
        Playlist build() {
            // A cancel at any time, even after addTracks has finished, makes build return null.
            if (cancelled)
                return null;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.imagePath = imagePath;
            playlist.version = version;
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * A cancelled expander is neither pending nor running, whatever stage it had reached.
         */
        boolean isPending() {
            return !started && !cancelled;
        }

        boolean isRunning() {
            return started && !finished && !cancelled;
        }
    }
}
