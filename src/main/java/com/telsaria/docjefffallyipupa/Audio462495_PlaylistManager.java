/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action in onHandleIntent. A successfully loaded or expanded
 * playlist is kept in a static field, so an EXPAND or SAVE request acts on whatever the last
 * successful LOAD, EXPAND or setLoadedPlaylist left there. Each step writes its status to
 * SharedPreferences, where other components poll it through readStatus and the is... helpers.
 * Results go out as local broadcasts carrying filename, playlist id or status extras. A CANCEL
 * intent is acted on in onStartCommand on the main thread, which flags the running loader or
 * expander and then still passes the intent on to the queue, where onHandleIntent ignores it.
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

public class Audio462495_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; the service ends once its queue is drained or
     * stopSelf is called, and an EXPAND request depends on a playlist left here by an earlier
     * request.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio462495_PlaylistManager() {
        super("Audio462495_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, the loader holds a write in progress and is left alone; only a
        // pending or running read is marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.telsaria.docjefffallyipupa.Audio462495.PlaylistManager.action.LOAD", null, context, Audio462495_PlaylistManager.class);
        intent.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so loads started through
        // this helper accept a file of any age.
        intent.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can flag a loader or
        // expander the worker is using at this moment.
        if (intent != null && "com.telsaria.docjefffallyipupa.Audio462495.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.telsaria.docjefffallyipupa.Audio462495.PlaylistManager.action.LOAD".equals(action)) {
                // The status is set before the file is read, so pollers see LOADING for the whole
                // read.
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the limit is 24 hours.
                final long maxAge = intent.getLongExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails at once with ERROR_LOADING; when it is null,
                // the error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked only after loadPlaylist returns, so a cancel that
                // arrives mid-read turns even a successful read into CANCELLED_LOADING, and
                // loadedPlaylist keeps its old value.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result covers NOT_FOUND, STALE and ERROR_LOADING; the STATUS extra, set
                // by loadPlaylist, tells receivers which one happened.
                if (playlist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.telsaria.docjefffallyipupa.Audio462495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.telsaria.docjefffallyipupa.Audio462495.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is set before the broadcast, so a receiver that calls
                    // getLoadedPlaylist sees the new playlist.
                    loadedPlaylist = playlist;
                    loadedIntent.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else if ("com.telsaria.docjefffallyipupa.Audio462495.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expansion uses the static loadedPlaylist rather than a playlist named in the
                // intent; with none loaded it fails with ERROR_EXPANDING and an error broadcast
                // that has no filename or id.
                Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;
                // Each of the four ids should name a string array resource; 0, the default when an
                // extra is absent, is not a valid resource id.
                int filesResId = intent.getIntExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.FILES_RES_ID", 0);
                int titleResId = intent.getIntExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descResId = intent.getIntExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off here; a null filename still passes this
                // check, but savePlaylist then rejects it and reports ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field before it is used, so onStartCommand
                        // or onDestroy can cancel it while addTracks runs. It copies the id, name
                        // and metadata of the loaded playlist and adds tracks from the four
                        // arrays, which are read in parallel.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            String[] fileNames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titleResId);
                            String[] descriptions = resources.getStringArray(descResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.title = playlist.title;
                            playlistExpander.author = playlist.author;
                            playlistExpander.description = playlist.description;
                            playlistExpander.version = playlist.version;
                            expandedPlaylist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel observed after the build takes precedence over any playlist that was
                // built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the expanded playlist before the broadcast goes
                    // out, and loadedPlaylist is replaced so that a later SAVE writes the expanded
                    // version.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.telsaria.docjefffallyipupa.Audio462495.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // The save runs in the same worker call, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING, and PLAYLIST_SAVED follows
                    // PLAYLIST_EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
            } else if ("com.telsaria.docjefffallyipupa.Audio462495.PlaylistManager.action.SAVE".equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever loadedPlaylist holds at this moment; savePlaylist sets
                // SAVING again and reports an error when nothing is loaded or the filename is
                // missing.
                savePlaylist(Audio462495_PlaylistManager.getLoadedPlaylist(), intent.getStringExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.FILENAME"));
            } else if ("com.telsaria.docjefffallyipupa.Audio462495.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    // Loads the playlist from the given file; returns null if it is missing, stale, cancelled or unreadable.
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Each call makes a new loader and stores it in the field, so a cancel from the main
        // thread reaches the current read.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the age.
                final long now = System.currentTimeMillis();
                playlistLoader.read(this, filename);
                // A cancelled read returns null without setting a status, and the caller's cancel
                // check then sets CANCELLED_LOADING.
                if (playlistLoader.isCancelled()) {
                    return playlist;
                }
                if (playlistLoader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                long age = now - playlistLoader.timestamp;
                // Example: maxAge 86400000 and a timestamp 25 hours old give age 90000000, which
                // is STALE. A negative age means a timestamp in the future and is also treated as
                // stale. A maxAge of 0 or less skips the check.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    updateStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = playlistLoader.toPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
                // Only a fresh, fully read playlist is passed to AudioService.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // This replaces the loader field; because the status is SAVING, onDestroy will not
            // mark this loader cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.write(this, filename);
                // Success writing to disk
                updateStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.telsaria.docjefffallyipupa.Audio462495.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(savedIntent);
                return;
            } catch (IOException e) {
                // write operation failed
                e.printStackTrace();
            }
        }
        // Reached both on invalid input and after an IOException during the write.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return  loadedPlaylist;
    }

    /**
     * This prefix is shared by the action strings of this service.
     */
    public static String getKeyPrefix() {
        return "com.telsaria.docjefffallyipupa.Audio462495.PlaylistManager.";
    }

    // static method for retrieving the status outside the service
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.telsaria.docjefffallyipupa.Audio462495.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // The stored value is written by updateStatus with name(), so valueOf maps it back to
            // the same constant.
            playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    // static method for checking whether the playlist is loading
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.telsaria.docjefffallyipupa.Audio462495.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        // EXPANDING also counts as loading here.
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.telsaria.docjefffallyipupa.Audio462495.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.telsaria.docjefffallyipupa.Audio462495.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        // EXPANDING also counts as saving here, because an expansion may end in a save.
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    // Save the status in SharedPreferences, for polling from the outside
    private void updateStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences preferences = getSharedPreferences("com.telsaria.docjefffallyipupa.Audio462495.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                // commit writes synchronously, so the new status is stored before the next step
                // runs or a broadcast is sent.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.telsaria.docjefffallyipupa.Audio462495.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra is whatever status the caller set just before, such as ERROR_LOADING or
        // CANCELLED_EXPANDING.
        errorIntent.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

}
