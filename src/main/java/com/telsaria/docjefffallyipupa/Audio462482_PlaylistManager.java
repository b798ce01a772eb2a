package com.telsaria.docjefffallyipupa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background worker for the LOAD, EXPAND, SAVE and CANCEL actions. The IntentService thread
 * handles intents one at a time. Every status change is written to shared preferences so the
 * static status checks can read it, and outcomes go out as local broadcasts.
 */
public class Audio462482_PlaylistManager extends IntentService {

    public Audio462482_PlaylistManager() {
        super("Audio462482_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String s) {
        // A max age of 0 turns off the staleness check in loadPlaylist.
        Intent intent = new Intent("com.telsaria.docjefffallyipupa.Audio462482.PlaylistManager.action.LOAD", null, context, Audio462482_PlaylistManager.class);
        intent.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.FILENAME", s);
        intent.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on any failure. A cancelled read returns without touching status, so the caller
     * stores CANCELLED_LOADING; a failed read stores ERROR_LOADING.
     */
    private Playlist loadPlaylist(String s, long l) {
        PlaylistStatus playlistStatus;
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader == null)
            return playlist;
        try {
            // The clock is read before the read starts, so time spent reading counts toward the
            // age.
            long l1 = System.currentTimeMillis();
            loader.read(this, s);
            if (loader.isCancelled())
                return playlist;
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // A positive max age rejects playlists that are too old or dated in the future.
            long l2 = l1 - loader.timestamp;
            // Example: with a max age of 86,400,000, a timestamp 90,000,000 ms old gives STALE. A
            // timestamp 5 ms in the future gives an age of -5 and is also STALE.
            if (l > 0L && (l2 < 0L || l2 > l)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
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
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper) {
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.telsaria.docjefffallyipupa.Audio462482.PlaylistManager", 0);
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    public static String getKeyPrefix() {
        return "com.telsaria.docjefffallyipupa.Audio462482.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name goes straight to ERROR_SAVING. An IOException
     * from the write falls through to the same error broadcast.
     */
    private void savePlaylist(Playlist playlist, String s) {
        if (playlist != null && s != null && !"".equals(s)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.write(this, s);
                // SAVED is stored before the broadcast, so a receiver that calls getStatus sees
                // it.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.telsaria.docjefffallyipupa.Audio462482.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.FILENAME", s);
                broadcaster.sendBroadcast(intent);
                return;
            }
            catch (IOException ioexception) {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(s, null);
    }

    /**
     * commit() writes synchronously, so the stored status is current before any broadcast that
     * follows. Callers must set status before broadcastError, which copies the status field into
     * the intent.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.telsaria.docjefffallyipupa.Audio462482.PlaylistManager", 0);
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The file name and playlist id extras are added only when non-null, so receivers must allow
     * either to be absent.
     */
    private void broadcastError(String s, String s1) {
        Intent intent = new Intent();
        intent.setAction("com.telsaria.docjefffallyipupa.Audio462482.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.STATUS", status.name());
        if (s != null)
            intent.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.FILENAME", s);
        if (s1 != null)
            intent.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.PLAYLIST_ID", s1);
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
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while status is SAVING, so a running write is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = com.telsaria.docjefffallyipupa.Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PlaylistStatus playliststatus;
        if (intent == null)
            return;
        String s = intent.getAction();
        if ("com.telsaria.docjefffallyipupa.Audio462482.PlaylistManager.action.LOAD".equals(s)) {
            setStatus(PlaylistStatus.LOADING);
            String s7 = intent.getStringExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.FILENAME");
            // 0x5265c00 is 86,400,000 ms, so a LOAD intent without this extra rejects playlists
            // older than 24 hours.
            long l = intent.getLongExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
            if (s7 != null && !"".equals(s7)) {
                Playlist playlist = loadPlaylist(s7, l);
                // Any of the three cancel signals turns a finished load into CANCELLED_LOADING.
                // They may be set from onStartCommand on the main thread while the load runs.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        if(playlist != null) {
                            Intent intent1 = new Intent();
                            intent1.setAction("com.telsaria.docjefffallyipupa.Audio462482.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent1.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is set before the broadcast, so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            intent1.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.FILENAME", s7);
                            intent1.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(intent1);
                        }
                    } else {
                        Intent intent2 = new Intent();
                        intent2.setAction("com.telsaria.docjefffallyipupa.Audio462482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        intent2.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.FILENAME", s7);
                        broadcaster.sendBroadcast(intent2);
                    }
                } else {
                    playliststatus = PlaylistStatus.CANCELLED_LOADING;
                    setStatus(playliststatus);
                    broadcastError(s7, null);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(s7, null);
            }
        } else     if ("com.telsaria.docjefffallyipupa.Audio462482.PlaylistManager.action.EXPAND".equals(s)) {
            // EXPAND works on the playlist from an earlier LOAD. With none loaded it ends in
            // ERROR_EXPANDING with neither id nor file name.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist1 = currentPlaylist;
            if (playlist1 != null) {
                String s1 = playlist1.id;
                // Each id must name a string array resource. A missing extra becomes 0, which
                // getStringArray cannot resolve.
                int i = intent.getIntExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.FILES_RES_ID", 0);
                int j = intent.getIntExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.TITLES_RES_ID", 0);
                int k = intent.getIntExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int l1 = intent.getIntExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String s3 = intent.getStringExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.FILENAME");
                boolean flag;
                Playlist playlist2;
                // A null file name still sets the flag, because only the empty string is excluded.
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(s3) && intent.getBooleanExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    flag = true;
                else
                    flag = false;
                if (cancelled) {
                    playlist2 = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist1.id);
                    return;
                } else
                if (playlist1 != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist1.id, playlist1.name);
                        if (expander != null) {
                            String as[] = resources.getStringArray(i);
                            String as1[] = resources.getStringArray(j);
                            String as2[] = resources.getStringArray(k);
                            String as3[] = resources.getStringArray(l1);
                            Playlist.PlaylistExpander playlistExpander = expander;
                            playlistExpander.title = playlist1.title;
                            playlistExpander.author = playlist1.author;
                            playlistExpander.description = playlist1.description;
                            playlistExpander.imagePath = playlist1.imagePath;
                            playlist2 = playlistExpander.addTracks(as, as1, as2, as3).build();
                        } else {
                            playlist2 = null;
                        }
                    } else {
                        playlist2 = null;
                    }
                } else {
                    playlist2 = null;
                }
                // A cancel during expansion takes precedence over a successfully built playlist.
                if (expander != null && expander.isCancelled()) {
                    playliststatus = PlaylistStatus.CANCELLED_EXPANDING;
                    setStatus(playliststatus);
                    broadcastError(null, s1);
                } else if (playlist2 != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist2);
                    if(playlist2 != null) {
                        Intent intent3 = new Intent();
                        intent3.setAction("com.telsaria.docjefffallyipupa.Audio462482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent3.addCategory("android.intent.category.DEFAULT");
                        // The expanded playlist replaces the loaded one before the broadcast, so a
                        // later SAVE writes the expanded version.
                        currentPlaylist = playlist2;
                        intent3.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
                        broadcaster.sendBroadcast(intent3);
                    }
                    if (flag)
                        savePlaylist(playlist2, s3);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, s1);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else
        if ("com.telsaria.docjefffallyipupa.Audio462482.PlaylistManager.action.SAVE".equals(s)) {
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.FILENAME"));
        } else
        if ("com.telsaria.docjefffallyipupa.Audio462482.PlaylistManager.action.CANCEL".equals(s))
            ;
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j) {
        // This runs on the main thread before the intent is queued, so the cancel reaches whatever
        // loader or expander is busy on the worker thread. Nothing shown here clears the cancelled
        // flag for this instance.
        if (intent != null && "com.telsaria.docjefffallyipupa.Audio462482.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = com.telsaria.docjefffallyipupa.Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, i, j);
    }

    /**
     * Static, so it is shared by every instance and outlives a stopped service for as long as the
     * process lives.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    private volatile com.telsaria.docjefffallyipupa.Playlist.PlaylistExpander expander;
    private volatile com.telsaria.docjefffallyipupa.Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;
}
