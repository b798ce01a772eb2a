/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping a shared current playlist and reporting progress through a status value and local
 * broadcasts. Each step records a PlaylistStatus through setStatus, which keeps it in a field and
 * in private SharedPreferences so the static getStatus and is… helpers can read it from other
 * components. LOAD reads a file through a PlaylistLoader. EXPAND rebuilds the current playlist
 * from four string-array resources through a PlaylistExpander and can then save it. SAVE writes
 * the current playlist, and CANCEL is acted on in onStartCommand, which flags the worker and
 * cancels the active loader or expander.
 */
package com.telsaria.docjefffallyipupa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio462482_PlaylistManager extends IntentService {

    /**
     * The name passed to super names the worker thread; status starts as UNKNOWN in memory only,
     * and nothing reaches preferences until setStatus runs.
     */
    public Audio462482_PlaylistManager() {
        super("Audio462482_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD intent with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so a file with any timestamp is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.telsaria.docjefffallyipupa.Audio462482.PlaylistManager.action.LOAD", null, context, Audio462482_PlaylistManager.class);
        intent.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on any failure. A cancelled read returns without touching status, so the caller
     * stores CANCELLED_LOADING; a failed read stores ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        PlaylistStatus playlistStatus;
        Playlist playlist = null;
        // The loader is kept in a field so onStartCommand and onDestroy can mark it cancelled from
        // the main thread while read is running.
        loader = new Playlist.PlaylistLoader();
        try {
            // The time is taken before reading, so time spent inside read does not add to the
            // playlist's age.
            long now = System.currentTimeMillis();
            loader.read(this, filename);
            if (loader.isCancelled())
                return playlist;
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // A positive max age rejects playlists that are too old or dated in the future.
            long age = now - loader.timestamp;
            // Example: with maxAge 86,400,000 (one day) and a timestamp 25 hours old, age is
            // 90,000,000, above maxAge, so STALE; a timestamp one minute ahead gives age -60,000,
            // also STALE.
            if (maxAge > 0L && (age < 0L || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The audio service hears of the new playlist before onHandleIntent makes it current
            // and broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException filenotfoundexception) {
            playlistStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException ioexception) {
            ioexception.printStackTrace();
            playlistStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(playlistStatus);
        return playlist;
    }

    /**
     * Reads the status last stored by setStatus, so any component holding a ContextWrapper can
     * check progress; UNKNOWN is returned when nothing has been stored yet. A stored string that
     * is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper) {
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.telsaria.docjefffallyipupa.Audio462482.PlaylistManager", MODE_PRIVATE);
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    /**
     * Returns the preferences file name used by this class followed by a dot.
     */
    public static String getKeyPrefix() {
        return "com.telsaria.docjefffallyipupa.Audio462482.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from write all end in
     * ERROR_SAVING with an error broadcast. The loader field is replaced by one wrapping the
     * playlist, and onDestroy leaves that loader running while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.telsaria.docjefffallyipupa.Audio462482.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(intent);
                return;
            }
            catch (IOException ioexception) {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first, then the name is committed under STATUS synchronously, so a
     * getStatus call made right after returns the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.telsaria.docjefffallyipupa.Audio462482.PlaylistManager", MODE_PRIVATE);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field as the STATUS extra, so callers must set the failure status
     * before calling; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.telsaria.docjefffallyipupa.Audio462482.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper) {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every handler sends through this broadcaster, so it must exist before the first intent
        // is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unfinished reads are marked cancelled, but while status is SAVING the loader doing the
        // write is left alone.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent == null)
            return;
        String action = intent.getAction();
        if ("com.telsaria.docjefffallyipupa.Audio462482.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before any check, so isLoadingOrExpanding reports true for the
            // whole load.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.FILENAME");
            // A LOAD intent without this extra rejects playlists older than 24 hours.
            long maxAge = intent.getLongExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // A null or empty filename skips loading and reports ERROR_LOADING.
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Any of three cancel signals (the flag set by CANCEL, a cancelled loader or a
                // cancelled expander) turns the outcome into CANCELLED_LOADING even if a playlist
                // was read.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        if(playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.telsaria.docjefffallyipupa.Audio462482.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast is sent, so
                            // getCurrentPlaylist already returns it when PLAYLIST_LOADED is
                            // received.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Reached after NOT_FOUND, STALE or ERROR_LOADING; the STATUS extra tells
                        // receivers which one.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.telsaria.docjefffallyipupa.Audio462482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else     if ("com.telsaria.docjefffallyipupa.Audio462482.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPAND works on the current playlist; without one it ends in ERROR_EXPANDING with no
            // playlist id.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                // The id is captured before expansion so error broadcasts name the playlist that
                // was being expanded.
                String playlistId = playlist.id;
                // Each extra names a string-array resource, and the four arrays are passed to
                // addTracks together.
                int filesResId = intent.getIntExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding;
                Playlist expandedPlaylist;
                // Saving needs the SAVE_AFTER_EXPANDING extra and a filename other than empty; a
                // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    saveAfterExpanding = true;
                else
                    saveAfterExpanding = false;
                // A CANCEL that arrived before expansion starts stops here, before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else
                if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Title, author, description and image path are copied from the current
                        // playlist so the expanded one keeps them, while its tracks come from the
                        // resource arrays.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.title = playlist.title;
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.imagePath = playlist.imagePath;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }
                // A cancel during addTracks or build takes precedence over a built result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // EXPANDED is stored before the audio service and receivers are told, and the
                    // expanded playlist replaces the current one.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if(expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.telsaria.docjefffallyipupa.Audio462482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    // When saving follows, the stored status moves on to SAVING and then SAVED or
                    // ERROR_SAVING, so EXPANDED is not the final status.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else
        if ("com.telsaria.docjefffallyipupa.Audio462482.PlaylistManager.action.SAVE".equals(action)) {
            // Writes whatever playlist is current at this moment, which after an EXPAND is the
            // expanded one.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.FILENAME"));
        } else
        if ("com.telsaria.docjefffallyipupa.Audio462482.PlaylistManager.action.CANCEL".equals(action))
            ;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, before super queues it,
        // so CANCEL reaches a load or expansion the worker is still running. The flag stays set
        // for the rest of this service instance, and the queued CANCEL intent is then ignored by
        // onHandleIntent.
        if (intent != null && "com.telsaria.docjefffallyipupa.Audio462482.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so the current playlist outlives any one service instance and is shared with callers
     * of getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * The volatile fields are written on the main thread in onStartCommand and read on the worker
     * thread, or the other way round for status in onDestroy.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;
}
