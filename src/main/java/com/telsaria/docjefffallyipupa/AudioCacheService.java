/*
 * Keeps one current AudioCacheMap of audio items for a named cache file, queues downloads into it
 * and has separate saver, loader and updater services persist the maps. Callers bind to it or send
 * action intents, which onStartCommand routes to the download, delete, save, load and status
 * methods that change the current map. The worker services report back through local broadcasts.
 * Four inner receivers handle those replies: they update item status, the pending-download set and
 * the save and load bookkeeping, then rebroadcast results under AudioCache broadcast actions. A
 * static map keyed by cache filename holds the maps of files that are not current and registers a
 * map under the filename passed to the saver. loadingFileName, savingFileName and pendingFileName
 * order loads and saves so that a file is not loaded while its own save is running.
 */
package com.telsaria.docjefffallyipupa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Shared by all instances and keyed by cache filename. storeCache creates it on first use, so
     * it stays null until the first store, and getCache returns null before then.
     * ConcurrentHashMap rejects null keys and values, so storeCache removes the entry rather than
     * putting a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Registers or unregisters the map for filename, and does nothing for a null or empty
     * filename. A null map removes the entry: storeCache("a", m) followed by storeCache("a", null)
     * leaves getCache("a") returning null.
     */
    public static void storeCache(String filename, AudioCacheMap cacheMap) {
        if( filename != null && filename.length() > 0 ) {
            if( cacheMaps == null ) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if( cacheMaps != null ) {
                if( cacheMap != null )
                    cacheMaps.put(filename, cacheMap);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty filename, before any store, and for a name with no
     * registered map. switchCache reads null as no map yet and starts a load.
     */
    public static AudioCacheMap getCache(String filename) {
        return( filename != null && filename.length() > 0
          && cacheMaps != null )? cacheMaps.get(filename) : null;
    }
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Names the cache file that the current map belongs to. "" means no file has been chosen yet,
     * and setCurrentFile then keeps the existing entries instead of saving them under a name.
     */
    private String currentFileName = "";
    /**
     * Names a file whose load is waiting for a running save of the same file, or "" when none
     * waits. It is cleared when that load starts.
     */
    private String pendingFileName = "";
    /**
     * Names the file whose loader is running. It is null until onCreate sets it to "", and loader
     * replies clear it back to "". While it is set, a second loader for the same file is not
     * started.
     */
    private String loadingFileName;
    /**
     * Names the file whose saver is running, or "" when none runs; it is null until onCreate. A
     * second save of the same file is skipped until the saver replies.
     */
    private String savingFileName;
    /**
     * Wall-clock milliseconds for hasUnsavedChanges. saveStartTime is taken when a saver starts
     * and is copied into lastSaveTime when that save is confirmed.
     */
    private long lastSaveTime, lastChangeTime, saveStartTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Holds the URIs of downloads this service is tracking. It is created on the first add and set
     * back to null each time it empties, so every check must allow for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts downloads started by download. Each finish, cancel or error reply for a tracked uri
     * takes one off, and reaching 0 starts a save if needed and leaves the foreground. The
     * decrement sites reset a negative result to 0.
     */
    private int activeDownloads;

    /**
     * The map listener is handed to the map created here and to each map that switchCache,
     * onCreate or mergeAndDelete makes current. It turns a deletion result into a DELETED
     * broadcast or into an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void fileDeleted(String uri, String path, boolean result) {
            if( result ) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
            }
            return;
        }
    };

    /**
     * Starts as an empty map that already has the map listener. onCreate attaches
     * cacheItemListener to it.
     */
    AudioCacheMap currentCache = new AudioCacheMap(mapListener);
    /**
     * Saves the current map under currentFileName only when hasUnsavedChanges is true. startSaver
     * ignores an empty name, so nothing is saved before a file has been chosen.
     */
    private void saveIfChanged() {
        if( hasUnsavedChanges() ) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Writes "notfound_" + filename into the private "AudioCacheService" preferences, and
     * isMarkedNotFound reads it back so mergeAndDeleteCache skips that file. apply writes
     * asynchronously. The method is static so that mergeAndDelete can pass the service as the
     * context.
     */
    private static void markNotFound(Context ctx, String filename) {
        if( filename != null && filename.length() > 0 ) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE );
            if( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if( editor != null ) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver as a foreground-capable service. Only the filename goes in the
     * intent, and the map is registered in the static map under that name. A save of the file that
     * is already saving is skipped. A different file replaces savingFileName, and the saver
     * receiver then ignores replies for the earlier file.
     */
    private void startSaver(final String filename, final AudioCacheMap cacheMap) {
        if( filename != null && filename.length() > 0 && cacheMap != null ) {
            if( !filename.equals(savingFileName) ) {
                Intent i = new Intent(this, AudioCacheSaver.class);
                // The map is registered before the intent is sent, so it is in place under
                // filename when the saver runs.
                storeCache(filename, cacheMap);
                i.putExtra("com.telsaria.docjefffallyipupa.extra.FILENAME", filename );
                savingFileName = filename;
                // Taken before the saver starts, so a confirmed save moves lastSaveTime to this
                // start time and not to the time it ended.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, i);
            }
        }
    }

    /**
     * Makes filename the current file. With no registered map, a fresh empty map is registered and
     * a load is started, so entries arrive later through the LOADED reply; with updateCurrent the
     * outgoing map is registered instead, so its entries are merged then. With a registered map,
     * it gets this service's listeners. When updateCurrent is set, the outgoing map's entries are
     * merged into it before it becomes current. currentFileName changes in both cases.
     */
    private void switchCache(String filename, boolean updateCurrent) {
        AudioCacheMap newCache = getCache(filename);
        if( newCache == null ) {
            // A fresh map replaces the current one when updateCurrent is false or no map exists.
            // With updateCurrent the outgoing map is kept and registered under the new name.
            if( !updateCurrent || currentCache == null )
                currentCache = new AudioCacheMap(mapListener);
            currentCache.cacheItemListener = cacheItemListener;
            storeCache(filename, currentCache);
            startLoader(filename);
        } else {
            newCache.mapListener = mapListener;
            newCache.cacheItemListener = cacheItemListener;
            // The merge is skipped when the registered map is the current object itself, so a map
            // is never merged into itself.
            if( updateCurrent && currentCache != null && newCache != currentCache ) {
                newCache.merge(currentCache);
            }
            currentCache = newCache;
        }
        // The LOADED reply is applied only when its filename equals currentFileName, so this
        // assignment is what lets the load started above be merged later.
        currentFileName = filename;
    }
    /**
     * Changes are tracked by wall-clock time. lastChangeTime moves on every item status change and
     * on loads. lastSaveTime moves only when a save of the file in savingFileName is confirmed, to
     * the time that save started.
     * Both start at 0, so a fresh service reports no unsaved changes.
     */
    private boolean hasUnsavedChanges() {
        // For example, a change at 1000 and a save that started at 900 and was later confirmed
        // leave 1000 > 900, so the change still counts as unsaved.
        return( lastChangeTime > lastSaveTime );
    }

    /**
     * An optional outside listener that gets each item status change after the STATUS_CHANGE
     * broadcast has been sent.
     */
    private ItemStatusListener statusListener;

    public void setStatusListener(ItemStatusListener listener) {
        statusListener = listener;
    }
    /**
     * Attached to each map that becomes current. Every status change moves lastChangeTime, which
     * keeps hasUnsavedChanges true until a save that started after the change is confirmed.
     */
    private ItemStatusListener cacheItemListener = new ItemStatusListener() {
        @Override
        public void itemStatusChanged(String key, CacheItem.ItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if( statusListener != null )
                statusListener.itemStatusChanged(key, status);
            return;
        }
    };

    /**
     * Builds the download notification once, on the "audio_cache" channel that onCreate creates,
     * and later callers change only its text and progress. setOnlyAlertOnce stops the repeated
     * progress updates from alerting again, and setOngoing keeps the user from dismissing it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if( notificationBuilder == null ) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(NotificationCompat.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Saves the current map when filename is the current file, and otherwise the map registered
     * for filename. When neither applies, including for a null or empty name, startSaver gets null
     * and does nothing.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentFileName.equals(filename)? currentCache : getCache(filename));
        return;
    }

    /**
     * Creates the set on first use, because it is reset to null whenever it empties. Adding a uri
     * that is already present changes nothing.
     */
    private void addPendingDownload(String filename) {
        if( pendingDownloads == null )
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(filename);
        return;
    }

    /**
     * A generic error broadcast with an empty FILE extra and no message. It is used when a reply
     * carries no details.
     */
    void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.telsaria.docjefffallyipupa.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.telsaria.docjefffallyipupa.extra.FILE", "");
        localBroadcastManager.sendBroadcast(i);
        return;
    }

    /**
     * Starts the loader for filename unless that file is already loading. The loader's replies
     * clear loadingFileName so the same file can be loaded again later. A file that is being saved
     * waits in pendingFileName until the saver replies, and is dropped from it once its load starts.
     */
    void startLoader(String filename) {
        // Skips a duplicate request while the same file's loader is running. loadingFileName is
        // null before onCreate, and equals(null) is false, so a load can still start then.
        if( filename != null && filename.length() > 0 && !filename.equals(loadingFileName) ) {
            // A load of a file that is saving waits. The saver receiver starts it from
            // pendingFileName once the saver replies.
            if( filename.equals(savingFileName) ) {
                pendingFileName = filename;
                return;
            }
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.telsaria.docjefffallyipupa.extra.FILENAME", filename);
            loadingFileName = filename;
            // Started with startService, unlike the saver, which is started as a
            // foreground-capable service.
            startService(i);
            if( filename.equals(pendingFileName) ) {
                pendingFileName = "";
            }
        }
        return;
    }

    /**
     * Forwards to the current map and does nothing when there is none, which is the case after
     * onDestroy.
     */
    public void setItemProgress(String key, int progress) {
        if( currentCache != null )
            currentCache.setProgress(key, progress);
        return;
    }

    public void setItemStatus(String key, CacheItem.ItemStatus status) {
        if( currentCache != null )
            currentCache.setStatus(key, status);
        return;
    }

    /**
     * Tells local listeners that a download finished, giving the source uri and the destination
     * path.
     */
    void broadcastDownloaded(String from, String to) {
        Intent i = new Intent();
        i.setAction("com.telsaria.docjefffallyipupa.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra( "com.telsaria.docjefffallyipupa.extra.FROM_URI", from );
        i.putExtra( "com.telsaria.docjefffallyipupa.extra.TO_PATH", to );
        localBroadcastManager.sendBroadcast(i);
        return;
    }

    public void setItemFlag(String key, boolean flag) {
        if( currentCache != null ) {
            currentCache.setFlag(key, flag);
        }
    }

    /**
     * Queues uri for download into the current cache directory. Returns true when the uri is
     * already pending, already on disk (without overwrite), or queued now. Returns false for an
     * empty uri, no current map, or no connectivity. The service is put in the foreground only
     * when the downloader is started.
     */
    public boolean download(String uri, boolean overwrite,
                            boolean autoplay,
                            PendingIntent autoplayIntent) {
        // If this file is already being downloaded, just return now.
        if( isPending(uri) ) {
            return( true );
        }
        if( currentCache != null && uri != null && uri.length() > 0 ) {
            // Without overwrite, an item whose file is already on disk is not fetched again: it is
            // set READY and ALREADY_IN_CACHE is sent. An item whose file is missing falls through
            // to a new download.
            if( !overwrite && currentCache.hasItem(uri) ) {
                String path = currentCache.getFilePath(uri);
                if( new File(path).exists() ) {
                    currentCache.setStatus(uri, CacheItem.ItemStatus.READY);
                    Intent i = new Intent();
                    i.setAction("com.telsaria.docjefffallyipupa.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.telsaria.docjefffallyipupa.extra.FROM_URI", uri);
                    i.putExtra("com.telsaria.docjefffallyipupa.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(i);
                    return( true );
                }
            }
            // With no connection nothing is queued, the item's status is left alone and the method
            // returns false.
            if( ConnectivityChecker.isConnected() ) {
                currentCache.setStatus(uri, CacheItem.ItemStatus.QUEUED);
                File dir = new File(currentCache.getDirectory());
                // mkdirs also returns false when the directory already exists, so its result is
                // not used here.
                dir.mkdirs();
                // The generated path is stored in the map first, and the intent then reads it back
                // through getFilePath.
                String path = currentCache.generateFilePath(uri);
                currentCache.setPath(uri, path);

                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra( "com.telsaria.docjefffallyipupa.extra.FROM_URI", uri );
                i.putExtra( "com.telsaria.docjefffallyipupa.extra.TO_PATH",
                            currentCache.getFilePath(uri) );
                i.putExtra( "com.telsaria.docjefffallyipupa.extra.ACCEPT_HEADER", "audio/*" );
                i.putExtra("com.telsaria.docjefffallyipupa.extra.AUTOPLAY", autoplay);
                // The cache filename goes with the download so that the replies can be matched to
                // this map. If another file has become current by then, the replies are handed to
                // AudioCacheUpdater for this file.
                i.putExtra("com.telsaria.docjefffallyipupa.extra.AUDIO_CACHE_FILENAME", currentFileName);
                i.putExtra("com.telsaria.docjefffallyipupa.extra.TIMESTAMP",
                  System.currentTimeMillis());
                if( autoplayIntent != null ) {
                    i.putExtra("com.telsaria.docjefffallyipupa.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                i.putExtra( "com.telsaria.docjefffallyipupa.extra.OVERWRITE", false );
                // The downloader is told to refuse responses of type text/html.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                i.putStringArrayListExtra("com.telsaria.docjefffallyipupa.extra.UNACCEPTABLE_MIME_TYPES",
                  unacceptable);
                Notification notification = getNotificationBuilder()
                  .setContentText("")
                  .build();
                // Counted before the downloader starts, so the matching reply always takes one off
                // a positive count.
                activeDownloads++;
                // Keeps the service in the foreground, with the shared notification, until
                // activeDownloads falls back to 0.
                startForeground(R.id.audio_download_notification, notification);
                startService(i);
                // From here on, a repeat request for this uri returns true early through
                // isPending.
                addPendingDownload(uri);
                return( true );
            }
        }
        return( false );
    }

    /**
     * Removes an item's downloaded file and resets the item to unflagged READY. Returns false for
     * an empty uri, no map, no connection or an unknown item, and true otherwise, even when the
     * path is empty and nothing changes. An existing file is deleted on FileDeleteTask, and only
     * its callback resets the item and broadcasts. A missing file resets the item at once, with no
     * broadcast.
     */
    public boolean deleteItem(final String uri) {
        if( currentCache != null && uri != null && uri.length() > 0
          && ConnectivityChecker.isConnected() && currentCache.hasItem(uri) ) {
            final String path = currentCache.getFilePath(uri);
            if( path != null && path.length() > 0 ) {
                if( new File(path).exists() ) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            // Runs after the delete finishes and reads currentCache at that time,
                            // so it acts on whichever map is current then.
                            if( success ) {
                                currentCache.setFlag(uri, false);
                                currentCache.setStatus(uri, CacheItem.ItemStatus.READY);
                                broadcastDeleted(uri, path);
                                return;
                            }
                            broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                    return( true );
                }
                currentCache.setFlag(uri, false);
                currentCache.setStatus(uri, CacheItem.ItemStatus.READY);
            }
            return( true );
        }
        return( false );
    }

    /**
     * Sends the DELETED result with the uri and the path of the removed file.
     */
    void broadcastDeleted(String from, String to) {
        Intent i = new Intent();
        i.setAction("com.telsaria.docjefffallyipupa.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra( "com.telsaria.docjefffallyipupa.extra.FROM_URI", from );
        i.putExtra( "com.telsaria.docjefffallyipupa.extra.TO_PATH", to );
        localBroadcastManager.sendBroadcast(i);
        return;
    }

    /**
     * Asks the loader to read another cache file so its entries can be merged into the current map
     * and the file deleted. The current file and files marked not found are skipped. The merge
     * itself happens in mergeAndDelete, when a LOADED reply carries MERGE_AND_DELETE.
     */
    public void mergeAndDeleteCache(String filename) {
        if( filename.length() > 0
          && !isMarkedNotFound(filename)
          && !filename.equals(currentFileName) ) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.telsaria.docjefffallyipupa.extra.FILENAME", filename);
            i.putExtra("com.telsaria.docjefffallyipupa.extra.MERGE_AND_DELETE", true);
            startService(i);
        }
    }

    /**
     * Reads the flag that markNotFound writes, and returns false for a file that was never marked.
     */
    private boolean isMarkedNotFound(String filename) {
        boolean result = false;
        if( filename.length() > 0 ) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if( prefs != null )
                result = prefs.getBoolean("notfound_" + filename, false);
        }
        return( result );
    }

    /**
     * An error broadcast that carries a message and the uri or filename it concerns.
     */
    void broadcastErrorFor(String filename, String message) {
        Intent i = new Intent();
        i.setAction("com.telsaria.docjefffallyipupa.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.telsaria.docjefffallyipupa.extra.ERROR_MESSAGE", message);
        i.putExtra("com.telsaria.docjefffallyipupa.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(i);
        return;
    }

    /**
     * On the first choice, when currentFileName is empty, the existing map keeps its entries: with
     * 3 items and no map for "a", setCurrentFile("a") registers that same map as "a" and starts
     * loading "a". Leaving a named file saves its map under that name and then switches without a
     * merge.
     */
    public void setCurrentFile(String filename) {
        if( filename.length() > 0 ) {
            if( currentCache != null ) {
                if( filename.equals(currentFileName) ) {
                    return;
                }
                if( currentFileName == null || currentFileName.length() <= 0 ) {
                    switchCache(filename, true);
                    return;
                }
                // Save the current cache and store it in the static cache map
                storeCache(currentFileName, currentCache);
                // The save runs whether or not anything changed. If the new file is the one being
                // saved, its load below waits in pendingFileName.
                saveCache(currentFileName);
            }
            // Also reached when there is no current map, in which case switchCache registers a
            // fresh one.
            switchCache(filename, false);
        }
        return;
    }

    /**
     * True only for a uri added by download or by a DOWNLOADING reply whose finish, cancel or
     * error reply has not yet arrived.
     */
    boolean isPending(String uri) {
        return( pendingDownloads != null && uri != null
          && pendingDownloads.contains(uri) );
    }

    /**
     * A plain download, without overwrite or autoplay.
     */
    public boolean queueDownload(String uri) {
        return( download(uri, false, false, null) );
    }

    /**
     * Sends CANCEL to the downloader only for an item that is QUEUED or DOWNLOADING in the current
     * map. Its status and the counters change later, when the CANCELLED reply arrives.
     */
    public void cancelDownload(String uri) {
        if( currentCache != null && uri != null && uri.length() > 0 ) {
            CacheItem.ItemStatus status = currentCache.getStatus(uri);
            if( status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING ) {
                Intent i = new Intent("com.telsaria.docjefffallyipupa.FileDownloader.action.CANCEL",
                  null,
                  getApplicationContext(),
                  FileDownloader.class);
                i.putExtra("com.telsaria.docjefffallyipupa.extra.FROM_URI", uri);
                i.putExtra("com.telsaria.docjefffallyipupa.extra.TIMESTAMP",
                  System.currentTimeMillis());
                i.putExtra("com.telsaria.docjefffallyipupa.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(i);
            }
        }
        return;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no current map.
     */
    public CacheItem getItem(String uri) {
        return( currentCache != null? currentCache.getItem(uri) : CacheItem.empty() );
    }

    public boolean isDownloaded(String uri) {
        boolean result = false;
        if( currentCache != null ) {
            result = currentCache.isDownloaded(uri);
        }
        return( result );
    }

    public boolean hasItem(String uri) {
        boolean result = false;
        if( currentCache != null ) {
            result = currentCache.hasItem(uri);
        }
        return( result );
    }

    /**
     * Returns "" instead of null when there is no current map.
     */
    public String getFilePath(String uri) {
        return( currentCache != null? currentCache.getFilePath(uri) : "" );
    }

    /**
     * Tells listeners that filename has been loaded or merged into the current map.
     */
    void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction("com.telsaria.docjefffallyipupa.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.telsaria.docjefffallyipupa.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
        return;
    }

    /**
     * Shared by the saver and loader receivers to report a cancelled save or load of filename.
     */
    void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.telsaria.docjefffallyipupa.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.telsaria.docjefffallyipupa.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
        return;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return( new ServiceBinder<>(this) );
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return( true );
    }

    /**
     * Creates the notification channel on API 26 and later, where channels are required. It
     * prepares the current map and registers each of the four receivers once. The shared
     * AudioCacheMap.EMPTY instance is replaced by a fresh map, so listeners are never attached to
     * it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
          (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            NotificationChannel channel = new NotificationChannel(
              "audio_cache",
              getString(R.string.audio_manager_notification_channel),
              NotificationManager.IMPORTANCE_LOW);
            // The channel has low importance and is hidden on the lock screen, with no badge,
            // lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if( currentCache == null || currentCache == AudioCacheMap.EMPTY )
            currentCache = new AudioCacheMap( mapListener );
        currentCache.cacheItemListener = cacheItemListener;
        if( downloaderReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.telsaria.docjefffallyipupa.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.telsaria.docjefffallyipupa.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.telsaria.docjefffallyipupa.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.telsaria.docjefffallyipupa.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.telsaria.docjefffallyipupa.FileDownloader.broadcast.ERROR");
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            downloaderReceiver = new FileDownloaderReceiver();
            if( downloaderReceiver != null ) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if( saverReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.telsaria.docjefffallyipupa.AudioCacheSaver.broadcast.SAVED" );
            filter.addAction( "com.telsaria.docjefffallyipupa.AudioCacheSaver.broadcast.CANCELLED" );
            filter.addAction( "com.telsaria.docjefffallyipupa.AudioCacheSaver.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            saverReceiver = new AudioCacheSaverReceiver();
            if( saverReceiver != null ) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Registering each receiver resets the matching in-progress name, so no save or
                // load counts as running after a new start.
                savingFileName = "";
            }
        }

        if( loaderReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.telsaria.docjefffallyipupa.AudioCacheLoader.broadcast.LOADED" );
            filter.addAction( "com.telsaria.docjefffallyipupa.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
            filter.addAction( "com.telsaria.docjefffallyipupa.AudioCacheLoader.broadcast.CANCELLED" );
            filter.addAction( "com.telsaria.docjefffallyipupa.AudioCacheLoader.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            loaderReceiver = new AudioCacheLoaderReceiver();
            if( loaderReceiver != null ) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if( updaterReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.telsaria.docjefffallyipupa.AudioCacheUpdater.broadcast.SAVED" );
            filter.addAction( "com.telsaria.docjefffallyipupa.AudioCacheUpdater.broadcast.CANCELLED" );
            filter.addAction( "com.telsaria.docjefffallyipupa.AudioCacheUpdater.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if( updaterReceiver != null ) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * status must not be null, since its enum name is what goes in the STATUS extra.
     */
    void broadcastStatusChange(String uri, CacheItem.ItemStatus status) {
        Intent i = new Intent();
        i.setAction("com.telsaria.docjefffallyipupa.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra( "com.telsaria.docjefffallyipupa.extra.STATUS", status.name() );
        i.putExtra( "com.telsaria.docjefffallyipupa.extra.FILE", uri );
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Routes action intents. An empty FILENAME for SAVE_CACHE or LOAD_CACHE falls back to
     * currentFileName, and unknown actions are ignored. The intent and its action are read without
     * null checks. START_NOT_STICKY means the system does not restart the service with a null
     * intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START only makes sure that the service is running.
        if( action.equals("com.telsaria.docjefffallyipupa.AudioCache.action.START") ) {
            // Nothing to do
        } else if( action.equals("com.telsaria.docjefffallyipupa.AudioCache.action.SAVE_CACHE") ) {
            String cacheFile = intent.getStringExtra("com.telsaria.docjefffallyipupa.extra.FILENAME");
            if( (cacheFile == null || cacheFile.length() == 0)
                && currentFileName != null && currentFileName.length() > 0 ) {
                cacheFile = currentFileName;
            }
            // With ONLY_IF_CHANGED the save is skipped unless hasUnsavedChanges is true. Without
            // it the save always starts.
            boolean onlyIfChanged = intent.getBooleanExtra("com.telsaria.docjefffallyipupa.extra.ONLY_IF_CHANGED", false );
            if( !onlyIfChanged || hasUnsavedChanges() )
                saveCache(cacheFile);
        } else if( action.equals("com.telsaria.docjefffallyipupa.AudioCache.action.LOAD_CACHE") ) {
            String cacheFile = intent.getStringExtra("com.telsaria.docjefffallyipupa.extra.FILENAME");
            if( (cacheFile == null || cacheFile.length() == 0)
                && currentFileName != null && currentFileName.length() > 0 ) {
                cacheFile = currentFileName;
            }
            startLoader(cacheFile);
        } else if( action.equals("com.telsaria.docjefffallyipupa.AudioCache.action.SET_ITEM") ) {
            // valueOf throws for a STATUS that does not name an ItemStatus constant.
            setItemStatus(intent.getStringExtra("com.telsaria.docjefffallyipupa.extra.KEY"),
              CacheItem.ItemStatus.valueOf(intent.getStringExtra("com.telsaria.docjefffallyipupa.extra.STATUS")));
        } else if( action.equals("com.telsaria.docjefffallyipupa.AudioCache.action.DOWNLOAD") ) {
            String url = intent.getStringExtra( "com.telsaria.docjefffallyipupa.extra.FROM_URI" );
            boolean overwrite = intent.getBooleanExtra("com.telsaria.docjefffallyipupa.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.telsaria.docjefffallyipupa.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.telsaria.docjefffallyipupa.extra.AUTOPLAY_INTENT");
            // The result is dropped, so a refused download is silent for callers that use intents.
            download(url, overwrite, autoplay, autoplayIntent);
        } else if( action.equals("com.telsaria.docjefffallyipupa.AudioCache.action.DELETE") ) {
            String url = intent.getStringExtra( "com.telsaria.docjefffallyipupa.extra.FROM_URI" );
            deleteItem(url);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Unregisters the receivers first so that no reply arrives during teardown. It then starts a
     * final save if anything changed, without waiting for it. Last it detaches the listeners, so
     * the map, which may still be registered in the static map, no longer calls into this service.
     */
    @Override
    public void onDestroy() {
        // Stop listening for broadcasts
        if( downloaderReceiver != null ) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if( saverReceiver != null ) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if( loaderReceiver != null ) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if( updaterReceiver != null ) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // If there are unsaved changes, then start an AudioCacheSaver.  But don't
        // actually wait for it.
        saveIfChanged();

        if( currentCache != null ) {
            // Break all the links
            currentCache.cacheItemListener = null;
            currentCache.mapListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        return;
    }

    /**
     * Handles downloader replies. A reply is applied to the current map when its cache filename
     * equals currentFileName or when currentCache.isDownloaded is true for its uri. A DOWNLOADED
     * reply for another cache file is also passed to AudioCacheUpdater so that file's map gets the
     * item. The do/while(false) lets each branch break out once its action is handled.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isCurrentFile = false;
            String cacheFilename,
              fromUri = "",
              toPath = "",
              error = "";
            String action = intent.getAction();
            // Set by download, and null in a reply without it, which then counts as not current.
            cacheFilename = intent.getStringExtra("com.telsaria.docjefffallyipupa.extra.AUDIO_CACHE_FILENAME");
            if( cacheFilename != null && cacheFilename.equals(currentFileName) ) {
                isCurrentFile = true;
            }
            do {
                if( "com.telsaria.docjefffallyipupa.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
                    fromUri = intent.getStringExtra( "com.telsaria.docjefffallyipupa.extra.FROM_URI" );
                    if( fromUri != null && fromUri.length() > 0 ) {
                        if( isCurrentFile || currentCache.isDownloaded(fromUri) ) {
                            toPath = intent.getStringExtra( "com.telsaria.docjefffallyipupa.extra.TO_PATH" );
                            currentCache.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);
                            // Adds the uri back to the pending set so isPending holds during the
                            // transfer. activeDownloads is not raised here.
                            addPendingDownload(fromUri);
                            Intent message = new Intent();
                            message.setAction( "com.telsaria.docjefffallyipupa.AudioCache.broadcast.DOWNLOADING" );
                            message.addCategory(Intent.CATEGORY_DEFAULT);
                            message.putExtra( "com.telsaria.docjefffallyipupa.extra.FROM_URI", fromUri );
                            message.putExtra( "com.telsaria.docjefffallyipupa.extra.TO_PATH", toPath );
                            localBroadcastManager.sendBroadcast(message);
                        }
                    }
                }
                if( "com.telsaria.docjefffallyipupa.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
                    fromUri = intent.getStringExtra( "com.telsaria.docjefffallyipupa.extra.FROM_URI" );
                    if( fromUri != null && fromUri.length() > 0 ) {
                        if( isCurrentFile || currentCache.isDownloaded(fromUri) ) {
                            toPath = intent.getStringExtra( "com.telsaria.docjefffallyipupa.extra.TO_PATH" );
                            currentCache.setFlag(fromUri, true);
                            currentCache.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);
                            // Runs autoplay only when the original request asked for it, and
                            // ignores a PendingIntent that has been cancelled.
                            if( intent.getBooleanExtra("com.telsaria.docjefffallyipupa.extra.AUTOPLAY", false) ) {
                                PendingIntent apIntent = intent.getParcelableExtra("com.telsaria.docjefffallyipupa.extra.AUTOPLAY_INTENT");
                                if( apIntent != null ) {
                                    try {
                                        apIntent.send();
                                    } catch(PendingIntent.CanceledException ce) {
                                        // noop
                                    }
                                }
                            }

                            // Computed before the uri is removed, because the removal would make
                            // isPending false.
                            boolean wasPending = ( isCurrentFile || isPending(fromUri) );
                            if( pendingDownloads != null ) {
                                pendingDownloads.remove(fromUri);
                                if( pendingDownloads.isEmpty() )
                                    pendingDownloads = null;
                            }
                            broadcastDownloaded(fromUri, toPath);
                            if( wasPending ) {
                                // For example, two started downloads give activeDownloads 2. The
                                // first DOWNLOADED brings it to 1 and the service stays in the
                                // foreground. The second brings it to 0, starts a save if anything
                                // changed and removes the notification.
                                if( --activeDownloads <= 0 ) {
                                    activeDownloads = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }

                        if( !isCurrentFile ) {
                            // This file downloaded in the background and should
                            // be stored into an AudioCache instance other than
                            // the current AudioCache
                            toPath = intent.getStringExtra( "com.telsaria.docjefffallyipupa.extra.TO_PATH" );
                            // Needs all three values to be non-empty. The updater gets every extra
                            // of the original reply, plus the cache filename, the key and the path
                            // under the names it reads.
                            if( cacheFilename != null && cacheFilename.length() > 0
                              && fromUri != null && fromUri.length() > 0
                              && toPath != null && toPath.length() > 0 ) {
                                Intent addItemIntent = new Intent("com.telsaria.docjefffallyipupa.AudioCacheUpdater.action.SET_DOWNLOADED",
                                  null,
                                  getApplicationContext(),
                                  AudioCacheUpdater.class);
                                if( intent != null ) {
                                    addItemIntent.putExtras(intent.getExtras());
                                }
                                addItemIntent.putExtra("com.telsaria.docjefffallyipupa.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                                addItemIntent.putExtra("com.telsaria.docjefffallyipupa.extra.KEY", fromUri);
                                addItemIntent.putExtra("com.telsaria.docjefffallyipupa.extra.PATH", toPath);
                                ContextCompat.startForegroundService(AudioCacheService.this, addItemIntent);
                            }
                        }
                    }
                    break;
                }
                // Posts progress to the notification. The byte counts are cast to int, and the
                // display name is the text after the last '/' or, failing that, after the last
                // '\\': "/x/song.mp3" shows "song.mp3".
                if( "com.telsaria.docjefffallyipupa.FileDownloader.broadcast.PROGRESS".equals(action) ) {
                    fromUri = intent.getStringExtra( "com.telsaria.docjefffallyipupa.extra.FROM_URI" );
                    if( fromUri != null && fromUri.length() > 0 ) {
                        if( isCurrentFile || currentCache.isDownloaded(fromUri) ) {
                            long down = intent.getLongExtra("com.telsaria.docjefffallyipupa.extra.PROGRESS_BYTES", 0);
                            long total = intent.getLongExtra("com.telsaria.docjefffallyipupa.extra.TOTAL_BYTES", 0);
                            toPath = intent.getStringExtra( "com.telsaria.docjefffallyipupa.extra.TO_PATH" );
                            String displayName = "";
                            if( toPath != null ) {
                                int sep = toPath.lastIndexOf('/');
                                if (sep < 0)
                                    sep = toPath.lastIndexOf('\\');
                                displayName = (sep >= 0) ? toPath.substring(sep + 1) : toPath;
                            }
                            NotificationCompat.Builder builder = getNotificationBuilder()
                              .setContentText(displayName)
                              .setProgress((int) total, (int) down, false);
                            Notification notification = builder.build();
                            // Posts under the same id as startForeground, so the foreground
                            // notification is updated in place.
                            notificationManager.notify(R.id.audio_download_notification, notification);
                        }
                    }
                    break;
                }
                // Marks the item CANCELLED and ends its tracking the same way a finished download
                // does.
                if( "com.telsaria.docjefffallyipupa.FileDownloader.broadcast.CANCELLED".equals(action) ) {
                    fromUri = intent.getStringExtra( "com.telsaria.docjefffallyipupa.extra.FROM_URI" );
                    if( fromUri != null && fromUri.length() > 0 ) {
                        if( isCurrentFile || currentCache.isDownloaded(fromUri) ) {
                            currentCache.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);

                            if( isCurrentFile || isPending(fromUri) ) {
                                if( pendingDownloads != null ) {
                                    pendingDownloads.remove(fromUri);
                                    if( pendingDownloads.isEmpty() )
                                        pendingDownloads = null;
                                }
                                if( --activeDownloads <= 0 ) {
                                    activeDownloads = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                    break;
                }
                if( "com.telsaria.docjefffallyipupa.FileDownloader.broadcast.ERROR".equals(action) ) {
                    fromUri = intent.getStringExtra( "com.telsaria.docjefffallyipupa.extra.FROM_URI" );
                    if( fromUri != null && fromUri.length() > 0 ) {
                        if( isCurrentFile || currentCache.isDownloaded(fromUri) ) {
                            currentCache.setStatus(fromUri, CacheItem.ItemStatus.ERROR);
                            error = intent.getStringExtra( "com.telsaria.docjefffallyipupa.extra.ERROR_MESSAGE" );
                            // Passes on the downloader's message when there is one, and otherwise
                            // sends the generic error.
                            if( error != null && error.length() > 0 ) {
                                Intent message = new Intent();
                                message.setAction("com.telsaria.docjefffallyipupa.AudioCache.broadcast.ERROR");
                                message.addCategory(Intent.CATEGORY_DEFAULT);
                                message.putExtra( "com.telsaria.docjefffallyipupa.extra.ERROR_MESSAGE", error );
                                message.putExtra( "com.telsaria.docjefffallyipupa.extra.FILE", fromUri );
                                localBroadcastManager.sendBroadcast(message);
                            } else {
                                broadcastError();
                            }

                            if( isCurrentFile || isPending(fromUri) ) {
                                if( pendingDownloads  != null ) {
                                    pendingDownloads.remove(fromUri);
                                    if( pendingDownloads.isEmpty() )
                                        pendingDownloads = null;
                                }
                                if( --activeDownloads <= 0 ) {
                                    activeDownloads = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                    break;
                }
            } while( false );
            return;
        }
    }


    /**
     * Acts only on saver replies for the file in savingFileName, so replies for an earlier save
     * that was replaced are ignored. Each outcome clears savingFileName and starts a load that was
     * waiting in pendingFileName. Only SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();
            if( "com.telsaria.docjefffallyipupa.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
                filename = intent.getStringExtra( "com.telsaria.docjefffallyipupa.extra.FILENAME" );
                if( filename != null && filename.equals(savingFileName) ) {
                    // Only a successful save moves lastSaveTime forward, to the time it started, so
                    // a change made while it ran stays unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFileName = "";
                    if( pendingFileName != null && pendingFileName.length() > 0 ) {
                        startLoader(pendingFileName);
                        // startLoader clears pendingFileName when the load starts. This line also
                        // clears it when startLoader skipped the load because that file was
                        // already loading.
                        pendingFileName = "";
                    }
                }
            } else if( "com.telsaria.docjefffallyipupa.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
                filename = intent.getStringExtra("com.telsaria.docjefffallyipupa.extra.FILENAME");
                if( filename != null && filename.equals(savingFileName) ) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if( "com.telsaria.docjefffallyipupa.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
                filename = intent.getStringExtra("com.telsaria.docjefffallyipupa.extra.FILENAME");
                if( filename != null && filename.equals(savingFileName) ) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            return;
        }
    }

    void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction("com.telsaria.docjefffallyipupa.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.telsaria.docjefffallyipupa.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
        return;
    }

    /**
     * Handles loader replies. A LOADED reply marked MERGE_AND_DELETE merges another file through
     * mergeAndDelete. A normal LOADED reply for the current file switches with updateCurrent, so
     * the in-memory entries merge into the registered map, and replies for a file that is no
     * longer current are not applied. Failures of merge loads are not reported, and FILE_NOT_FOUND
     * marks such a file so it is not requested again.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            boolean mergeAndDelete;
            String action = intent.getAction();
            if( "com.telsaria.docjefffallyipupa.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
                filename = intent.getStringExtra("com.telsaria.docjefffallyipupa.extra.FILENAME");
                if( filename != null && filename.length() > 0 ) {
                    if( intent.getBooleanExtra("com.telsaria.docjefffallyipupa.extra.MERGE_AND_DELETE", false) ) {
                        if( mergeAndDelete( AudioCacheService.this, filename)) {
                            // A merge counts as a change, so the merged map is saved by the next
                            // saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if( filename.equals(currentFileName) ) {
                        // If a different map is now registered under filename, the current entries
                        // are merged into it and it becomes current. If it is the same map,
                        // nothing is merged.
                        switchCache(filename, true);
                        if( filename.equals(pendingFileName) ) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // loadingFileName is cleared only in this branch, when the reply is
                        // applied.
                        loadingFileName = "";
                    }
                }
            } else if( "com.telsaria.docjefffallyipupa.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
                filename = intent.getStringExtra("com.telsaria.docjefffallyipupa.extra.FILENAME");
                if( filename != null && filename.equals(loadingFileName) ) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if( "com.telsaria.docjefffallyipupa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
                filename = intent.getStringExtra("com.telsaria.docjefffallyipupa.extra.FILENAME");
                if( intent.getBooleanExtra("com.telsaria.docjefffallyipupa.extra.MERGE_AND_DELETE", false ) ) {
                    // markNotFound ignores a null or empty filename.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if( filename != null && filename.equals(loadingFileName) ) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if( "com.telsaria.docjefffallyipupa.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
                filename = intent.getStringExtra("com.telsaria.docjefffallyipupa.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.telsaria.docjefffallyipupa.extra.MERGE_AND_DELETE", false);
                // Errors in merge loads are dropped, and other errors are reported only for the
                // file still loading.
                if( !mergeAndDelete && filename != null && filename.equals(loadingFileName) ) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            return;
        }
    }

    /**
     * Handles updater replies for downloads that were stored into a cache file other than the
     * current one. SAVED runs autoplay if it was requested and reports DOWNLOADED. A reply of any
     * kind for a tracked key ends its tracking, and the last tracked reply starts a save if needed
     * and leaves the foreground.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String key = "";
            String fullPath = "";
            String action = intent.getAction();
            if( "com.telsaria.docjefffallyipupa.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {
                key = intent.getStringExtra("com.telsaria.docjefffallyipupa.extra.KEY");
                if( key != null && key.length() > 0 ) {
                    fullPath = intent.getStringExtra("com.telsaria.docjefffallyipupa.extra.PATH");
                    if( intent.getBooleanExtra("com.telsaria.docjefffallyipupa.extra.AUTOPLAY", false) ) {
                        PendingIntent apIntent = intent.getParcelableExtra("com.telsaria.docjefffallyipupa.extra.AUTOPLAY_INTENT");
                        if( apIntent != null ) {
                            try {
                                apIntent.send();
                            } catch(PendingIntent.CanceledException ce) {
                                // noop
                            }
                        }
                    }
                    // Only tracked keys change activeDownloads. A key that is not tracked still
                    // gets its DOWNLOADED broadcast.
                    if( isPending(key) ) {
                        if( pendingDownloads != null ) {
                            pendingDownloads.remove(key);
                            if( pendingDownloads.isEmpty() )
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, fullPath);
                        if( --activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, fullPath);
                    }
                }
            } else if( "com.telsaria.docjefffallyipupa.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
                key = intent.getStringExtra("com.telsaria.docjefffallyipupa.extra.KEY");
                if( key != null && key.length() > 0 ) {
                    if( isPending(key) ) {
                        if( pendingDownloads != null ) {
                            pendingDownloads.remove(key);
                            if( pendingDownloads.isEmpty() )
                                pendingDownloads = null;
                        }
                        if( --activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if( "com.telsaria.docjefffallyipupa.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
                key = intent.getStringExtra("com.telsaria.docjefffallyipupa.extra.KEY");
                if( key != null && key.length() > 0 ) {
                    if( isPending(key) ) {
                        if( pendingDownloads != null ) {
                            pendingDownloads.remove(key);
                            if( pendingDownloads.isEmpty() )
                                pendingDownloads = null;
                        }
                        if( --activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Merges the current map into the map registered for another file, makes that map current
     * under currentFileName and removes the other file. Returns false when filename is empty, is
     * the current file or has no registered map. For example, with "a" current holding X and a
     * loaded "b" holding Y, b's map gets X merged in, becomes current and is stored under "a", and
     * "b" is marked not found.
     */
    static boolean mergeAndDelete(AudioCacheService service,
                                  String filename) {
        boolean result = false;
        if( filename != null && filename.length() > 0 && !filename.equals(service.currentFileName) ) {
            AudioCacheMap incomingMap = AudioCacheService.getCache(filename);
            if( incomingMap != null ) {
                incomingMap.mapListener = service.mapListener;
                incomingMap.cacheItemListener = service.cacheItemListener;
                if( incomingMap != service.currentCache && service.currentCache != null )
                    incomingMap.merge(service.currentCache);
                service.currentCache = incomingMap;
                storeCache(service.currentFileName, service.currentCache);
                // getFileStreamPath gives the file of that name in the app's private files
                // directory. It is deleted on FileDeleteTask, whose callback gets the service and
                // the path.
                File f = service.getFileStreamPath(filename);
                String cacheFilePath = f.getAbsolutePath();
                if( f.exists() ) {
                    new FileDeleteTask(new AudioCacheService_MergedFileDeleteCallback(service, cacheFilePath)).execute(cacheFilePath);
                }
                // Marked whether or not a file existed, so mergeAndDeleteCache does not ask for
                // this file again.
                markNotFound(service, filename);
                // Removing the entry leaves the merged data registered only under currentFileName.
                if( filename != null && filename.length() > 0 && cacheMaps != null ) {
                    cacheMaps.remove(filename);
                }
                result = true;
            }
        }
        return( result );
    }
}
