/*
 * Shows one album's playlist and, on a tap, the tapped track's info. onCreate registers a receiver
 * for the playlist manager's broadcasts and then starts a load. A PLAYLIST_NOT_LOADED reply seeds
 * an empty playlist and asks the manager to expand it; a LOADED or EXPANDED reply fills the list.
 * A tap opens progress dialog 3, arms a 20-second timeout and starts the lookup the item's type
 * needs. A result clears that timeout, fills the shared trackInfo fields and opens dialog 2. The
 * package-private hooks name the manager, ids and helper classes, so a subclass overrides only
 * those.
 */
package com.telsaria.docjefffallyipupa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * An album screen. Its PlaylistManager loads the saved playlist; on a first start there is none,
 * so the playlist is expanded from the album's arrays and saved. The list shows the tracks, and a
 * tap on one shows its info in dialog 2 while dialog 3 shows that it is being looked up.
 * Audio462495 is the same screen for another album and manager.
 */
public class Audio462482 extends ListActivity {
    /**
     * Holds the text of the last Shoutcast error that Audio462482_ShoutcastInfoListener kept.
     */
    String lastHtml;
    /**
     * Text that dialog 2 shows. Every path that opens the dialog sets all six fields first, so no
     * value from an earlier track remains.
     */
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoYear = "";
    String trackInfoShoutcast = "";
    String trackInfoDescription = "";
    /**
     * True from just before dialog 2 is shown until it is dismissed.
     */
    boolean showingTrackInfo;
    /**
     * Bound to the main looper, so the timeout and plain-info runnables run on the UI thread,
     * where dialogs may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The timeout of the lookup in progress, removed when its result arrives. */
    private Runnable pendingTrackInfo;
    /** Dialog 2's content, null until the dialog is first made. */
    private ScrollView trackInfoView;

    /**
     * Only the three actions in onCreate's filter arrive here, so any action other than
     * PLAYLIST_NOT_LOADED means the manager's playlist is ready to show.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                // The manager's playlist is replaced by an empty one, named after the activity
                // title, before the expand request is sent.
                setManagerPlaylist(new Playlist(playlistId(), getTitle().toString()));
                // The ids go out by index as files, titles, descriptions and track types, so
                // trackArrays must keep that order.
                int[] arrays = trackArrays();
                Intent expand = new Intent(actionPrefix() + "action.EXPAND", null, Audio462482.this, managerClass());
                expand.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.FILES_RES_ID", arrays[0]);
                expand.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.TITLES_RES_ID", arrays[1]);
                expand.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", arrays[2]);
                expand.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.TRACK_TYPES_RES_ID", arrays[3]);
                expand.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.FILENAME", playlistFile());
                expand.putExtra("com.telsaria.docjefffallyipupa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else {
                // Each row shows AudioItem.toString. A later tap gets the same AudioItem back by
                // its position.
                setListAdapter(new ArrayAdapter<>(Audio462482.this, android.R.layout.simple_list_item_1, managerPlaylist().items));
            }
        }
    };

    /**
     * Every action and broadcast name in onCreate and in the receiver is built from this prefix.
     */
    String actionPrefix() {
        return Audio462482_PlaylistManager.getKeyPrefix();
    }

    Class<?> managerClass() {
        return Audio462482_PlaylistManager.class;
    }

    Intent loadIntent() {
        return Audio462482_PlaylistManager.createLoadIntent(this, playlistFile());
    }

    Playlist managerPlaylist() {
        return Audio462482_PlaylistManager.getCurrentPlaylist();
    }

    void setManagerPlaylist(Playlist playlist) {
        Audio462482_PlaylistManager.setCurrentPlaylist(playlist);
    }

    String playlistId() {
        return "audio462482";
    }

    /**
     * For example, playlistId "audio462482" gives "audio462482.playlist". The method is final, so
     * a subclass changes the file name only through playlistId.
     */
    final String playlistFile() {
        return playlistId() + ".playlist";
    }

    int[] trackArrays() {
        return new int[] {R.array.audio462482_files, R.array.audio462482_titles,
                R.array.audio462482_descriptions, R.array.audio462482_track_types};
    }

    /**
     * Each factory returns a helper bound to this activity and item, and a subclass returns its
     * own helpers.
     */
    ShoutcastInfoFetcher.ResultListener shoutcastInfoListener(AudioItem item) {
        return new Audio462482_ShoutcastInfoListener(this, item);
    }

    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio462482_TrackInfoCallback(this, item);
    }

    Runnable plainTrackInfo(AudioItem item) {
        return new Audio462482_PlainTrackInfo(this, item);
    }

    Runnable trackInfoTimeout() {
        return new Audio462482_TrackInfoTimeout(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered before startService(loadIntent()) below, so the reply to the
        // load cannot come before the receiver is there.
        IntentFilter filter = new IntentFilter(actionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        // Added so that broadcasts carrying the default category still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(loadIntent());
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Removes a queued timeout so that it does not show its toast after the activity is gone.
        clearPendingTrackInfo(this);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        AudioItem item = (AudioItem) list.getItemAtPosition(position);
        // Shown before the lookup starts. Every result path and the timeout remove it again.
        showDialog(3);
        // A timeout left from an earlier tap is removed first, so only the newest tap's timeout
        // can fire.
        clearPendingTrackInfo(this);
        pendingTrackInfo = trackInfoTimeout();
        // 20000 ms, which is 20 seconds after the tap.
        handler.postDelayed(pendingTrackInfo, 20000);
        if ("shoutcast".equals(item.type)) {
            new ShoutcastInfoFetcher(shoutcastInfoListener(item)).execute(item.file);
        } else if ("mp3".equals(item.type)) {
            new TrackInfoTask(trackInfoCallback(item)).execute(item.file);
        } else {
            // Posted rather than run at once, so it runs after this click handler returns. It then
            // removes dialog 3 and the timeout that was just set.
            handler.post(plainTrackInfo(item));
        }
    }

    /** Shows a stream's info, as Audio462482_TrackInfoCallback shows a file's. */
    void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        // removeDialog, not dismissDialog, so the next tap builds a fresh dialog 3.
        removeDialog(3);
        clearPendingTrackInfo(this);
        trackInfoTitle = item.title;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // Formats songTitle, bitrate and listeners into the shoutcast_info string. The other
        // lookup paths set this field to "".
        trackInfoShoutcast = getString(R.string.shoutcast_info, info.songTitle, info.bitrate, info.listeners);
        trackInfoDescription = item.description;
        // On the first show trackInfoView is still null and this does nothing; onCreateDialog(2)
        // fills the new view instead.
        updateTrackInfoViews(this);
        showingTrackInfo = true;
        // showDialog reuses a dialog once it is made, so a reused dialog 2 is scrolled back to the
        // top here.
        resetTrackInfoViews(this);
        showDialog(2);
    }

    /**
     * Static so that the helper classes can call it with the activity. It does nothing when no
     * timeout is pending.
     */
    static void clearPendingTrackInfo(Audio462482 activity) {
        if (activity.pendingTrackInfo != null) {
            activity.handler.removeCallbacks(activity.pendingTrackInfo);
            activity.pendingTrackInfo = null;
        }
    }

    static void updateTrackInfoViews(Audio462482 activity) {
        ScrollView view = activity.trackInfoView;
        // Does nothing until dialog 2 has been made.
        if (view != null) {
            ((TextView) view.findViewById(R.id.track_info_title)).setText(activity.trackInfoTitle);
            ((TextView) view.findViewById(R.id.track_info_artist)).setText(activity.trackInfoArtist);
            ((TextView) view.findViewById(R.id.track_info_album)).setText(activity.trackInfoAlbum);
            ((TextView) view.findViewById(R.id.track_info_year)).setText(activity.trackInfoYear);
            ((TextView) view.findViewById(R.id.track_info_shoutcast)).setText(activity.trackInfoShoutcast);
            ((TextView) view.findViewById(R.id.track_info_description)).setText(activity.trackInfoDescription);
        }
    }

    static void resetTrackInfoViews(Audio462482 activity) {
        if (activity.trackInfoView != null) {
            activity.trackInfoView.scrollTo(0, 0);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        if (id == 2) {
            // The view is kept so that later results update this same dialog without building it
            // again.
            trackInfoView = (ScrollView) getLayoutInflater().inflate(R.layout.track_info, null);
            // Fills the new view from the fields that were set before showDialog(2) led here.
            updateTrackInfoViews(this);
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // Dismissing by OK or back clears the flag. The dialog stays made for the next
            // showDialog(2).
            dialog.setOnDismissListener(d -> showingTrackInfo = false);
            return dialog;
        }
        return super.onCreateDialog(id);
    }
}
