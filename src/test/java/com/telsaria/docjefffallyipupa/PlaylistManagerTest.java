/*
 * Runs the same load, save, expand and cancel scenarios against both playlist managers, one run
 * for each album name. The two managers differ in their action and broadcast prefixes and in the
 * names of their static accessors, so playlist(), setPlaylist() and status() pick the right one
 * from the first flag. Each test starts a manager with intents, lets Host run them to the end, and
 * then checks the local broadcasts recorded in heard, the stored status and the playlist held in
 * memory.
 */
package com.telsaria.docjefffallyipupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs of both playlist managers, through their intents, broadcasts and stored status. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The prefix for extras is shared by both managers, while actions and broadcasts use the
     * album-specific prefix.
     */
    private static final String EXTRA = "com.telsaria.docjefffallyipupa.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> albums() {
        // The album names also become the test names through the "{0}" pattern.
        return Arrays.asList(new Object[] {"Audio462482"}, new Object[] {"Audio462495"});
    }

    private final boolean first;
    private final String prefix;
    private final Class<? extends Service> manager;
    private Host host;
    private List<Intent> heard;

    public PlaylistManagerTest(String album) {
        // Any album other than Audio462482 is run against Audio462495_PlaylistManager.
        first = album.equals("Audio462482");
        prefix = "com.telsaria.docjefffallyipupa." + album + ".PlaylistManager.";
        manager = first ? Audio462482_PlaylistManager.class : Audio462495_PlaylistManager.class;
    }

    @Before
    public void setUp() {
        host = new Host();
        // Listening starts before any intent runs, so index 0 of heard is always the first
        // broadcast of the test.
        heard = host.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
        // Each test starts with no playlist in memory, so only the steps of the test itself put
        // one there.
        setPlaylist(null);
    }

    private Playlist playlist() {
        return first ? Audio462482_PlaylistManager.getCurrentPlaylist() : Audio462495_PlaylistManager.getLoadedPlaylist();
    }

    private void setPlaylist(Playlist playlist) {
        if (first) {
            Audio462482_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audio462495_PlaylistManager.setLoadedPlaylist(playlist);
        }
    }

    private PlaylistStatus status() {
        // Reads the status that the manager stored, as opposed to the one carried by a broadcast.
        return first ? Audio462482_PlaylistManager.getStatus(host.app) : Audio462495_PlaylistManager.readStatus(host.app);
    }

    private Intent intent(String action, String filename) {
        // The explicit component sends the intent to the manager of the current album; the
        // filename may be null, as for CANCEL.
        return new Intent(prefix + "action." + action, null, host.app, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand(String filename) {
        // Both managers are given the audio462482 arrays, so the expected tracks are the same for
        // either album.
        return intent("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.audio462482_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.audio462482_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audio462482_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audio462482_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void run(Intent intent) {
        // startService only records the intent; settle() delivers it and waits for everything that
        // follows.
        host.app.startService(intent);
        host.settle();
    }

    /** The last broadcast's name and the status it carries, and the stored status. */
    private void assertLast(String broadcast, PlaylistStatus status) {
        // Fails with IndexOutOfBoundsException if no broadcast was heard.
        Intent last = heard.get(heard.size() - 1);
        assertEquals(prefix + "broadcast." + broadcast, last.getAction());
        // Broadcasts carry the status as its enum name.
        assertEquals(status.name(), last.getStringExtra(EXTRA + "STATUS"));
        assertEquals(status, status());
    }

    private static List<String> tracks(Playlist playlist) {
        List<String> tracks = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            // Each track becomes one string, so whole playlists can be compared with equals.
            tracks.add(item.file + " " + item.title + " " + item.description + " " + item.type);
        }
        return tracks;
    }

    @Test
    public void expandSavesThePlaylistAndALaterLoadGivesItsTracks() {
        setPlaylist(new Playlist("album", "Album"));
        run(expand("album.playlist"));
        // The expanded broadcast must arrive before the saved one, because SAVE_AFTER_EXPANDING
        // makes the save follow the expand.
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", heard.get(0).getAction());
        assertEquals("album", heard.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", heard.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, status());
        List<String> expanded = tracks(playlist());
        assertEquals(3, expanded.size());
        assertTrue(expanded.get(1).endsWith("track1.mp3 Placeholder track 462482-1 A placeholder MP3 track mp3"));
        // The player is handed the expanded playlist, not the one without tracks.
        assertEquals(expanded, tracks(ReflectionHelpers.getStaticField(AudioService.class, "playlist")));

        // Clearing the playlist in memory makes the load read back what the save wrote.
        setPlaylist(null);
        run(first ? Audio462482_PlaylistManager.createLoadIntent(host.app, "album.playlist")
                : Audio462495_PlaylistManager.createLoadIntent(host.app, "album.playlist"));
        Intent loaded = heard.get(2);
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("album.playlist", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("album", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(expanded, tracks(playlist()));
    }

    @Test
    public void saveWritesTheCurrentPlaylistWhichLoadsUntilItIsTooOld() throws Exception {
        setPlaylist(new Playlist("album", "Album"));
        run(intent("SAVE", "album.playlist"));
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", heard.get(0).getAction());
        assertEquals(PlaylistStatus.SAVED, status());
        setPlaylist(null);
        run(intent("LOAD", "album.playlist"));
        assertEquals("album", playlist().id);
        // Sleeping 20 ms means that with a maximum age of 10 ms the saved file is already too old,
        // so the load is refused as STALE.
        Thread.sleep(20);
        run(intent("LOAD", "album.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

        setPlaylist(null);
        // With no playlist in memory there is nothing to save, so the save fails.
        run(intent("SAVE", "none.playlist"));
        assertLast("ERROR", PlaylistStatus.ERROR_SAVING);
    }

    @Test
    public void loadReportsAMissingAnUnnamedAndAnUnreadableFile() throws Exception {
        run(intent("LOAD", "missing.playlist"));
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
        // An empty filename is reported as an ERROR broadcast, unlike a missing file, which only
        // gets NOT_LOADED.
        run(intent("LOAD", ""));
        assertLast("ERROR", PlaylistStatus.ERROR_LOADING);
        // A file that is not a playlist ends the load: it must not stay LOADING.
        try (FileOutputStream out = host.app.openFileOutput("bad.playlist", 0)) {
            out.write("not json".getBytes());
        }
        run(intent("LOAD", "bad.playlist"));
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
        // The two managers give their loading check different names.
        assertFalse(first ? Audio462482_PlaylistManager.isLoadingOrExpanding(host.app) : Audio462495_PlaylistManager.isLoading(host.app));
    }

    @Test
    public void expandWithoutAPlaylistFails() {
        run(expand("album.playlist"));
        assertLast("ERROR", PlaylistStatus.ERROR_EXPANDING);
        // With no playlist to expand, the error broadcast carries no playlist id.
        assertNull(heard.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void cancelStopsTheRunningLoad() throws Exception {
        // The playlist file is a pipe, so the load blocks on it until the test opens it for
        // writing.
        host.slowFile("album.playlist");
        host.app.startService(intent("LOAD", "album.playlist"));
        // deliver() instead of settle(): settling would wait on the blocked load for ever.
        host.deliver();
        // Once LOADING is stored, the load is blocked on the pipe, so the cancel is sure to arrive
        // mid-load.
        host.waitFor(() -> status() == PlaylistStatus.LOADING);
        host.app.startService(intent("CANCEL", null));
        host.deliver();
        // Opening the pipe for writing and closing it lets the blocked reader go on and see end of
        // file.
        host.app.openFileOutput("album.playlist", 0).close();
        host.settle();
        assertLast("ERROR", PlaylistStatus.CANCELLED_LOADING);
        // The cancelled load must send nothing besides the cancellation error.
        assertEquals(1, heard.size());
    }
}
