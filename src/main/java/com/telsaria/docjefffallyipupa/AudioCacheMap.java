/*
 * Keeps uri-keyed CacheItem entries for one cache file and reads and writes them as JSON in the
 * app's private files. The JSON has the form {"directory": ..., "items": {uri: {status, path,
 * flag, progress}}}. The setters create entries on demand, and only setStatus reports to a
 * listener. merge folds another map in and deletes files that lost their entry.
 */
package com.telsaria.docjefffallyipupa;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * The items of one audio cache file, keyed by uri, and the directory their files go to. The saver
 * reads a map on its own thread while the main thread changes it, so the items are kept in a
 * concurrent map.
 */
public class AudioCacheMap {
    public interface MapListener {
        /**
         * Called after merge tried to delete a replaced file; result is File.delete's return
         * value.
         */
        void fileDeleted(String uri, String path, boolean result);
    }

    /**
     * Shared map with no MapListener. Its setters still add entries, because entries are created
     * on demand.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    MapListener mapListener;
    /**
     * Called from setStatus only when a status really changes; when null, nothing is called.
     */
    ItemStatusListener cacheItemListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    /**
     * Starts as the public Music directory. load replaces it with the saved directory, and merge
     * leaves it unchanged.
     */
    private String directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();

    AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    String getDirectory() {
        return( directory );
    }

    /**
     * The file an uri is downloaded to: the last segment of the uri in this map's directory.
     */
    String generateFilePath(String uri) {
        // For example, a uri whose path ends in /a/song.mp3 maps to <directory>/song.mp3, so two
        // uris with the same last segment share one path.
        return( new File(directory, Uri.parse(uri).getLastPathSegment()).getPath() );
    }

    private CacheItem find(String key) {
        // ConcurrentHashMap rejects null keys, so a null key yields null here instead.
        return( key != null ? items.get(key) : null );
    }

    private CacheItem obtain(String key) {
        // computeIfAbsent is atomic, so two threads writing one key get the same new READY item,
        // which has an empty path.
        return( items.computeIfAbsent(key, k -> new CacheItem()) );
    }

    boolean hasItem(String key) {
        return( find(key) != null );
    }

    CacheItem getItem(String key) {
        CacheItem item = find(key);
        // A missing key gives a fresh CacheItem that is not stored, so writes to it reach no map.
        return( item != null ? item : CacheItem.empty() );
    }

    CacheItem.ItemStatus getStatus(String key) {
        CacheItem item = find(key);
        // Unlike getItem, an unknown key gives null here.
        return( item != null ? item.status : null );
    }

    String getFilePath(String key) {
        CacheItem item = find(key);
        // An unknown key gives "", the same as an item with no file.
        return( item != null ? item.path : "" );
    }

    boolean isDownloaded(String key) {
        CacheItem item = find(key);
        return( item != null && item.flag );
    }

    void setStatus(String key, CacheItem.ItemStatus status) {
        CacheItem item = obtain(key);
        // Setting the same status twice calls the listener only once.
        if( item.status != status ) {
            item.status = status;
            if( cacheItemListener != null )
                cacheItemListener.itemStatusChanged(key, status);
        }
    }

    void setFlag(String key, boolean flag) {
        // setFlag, setPath and setProgress never notify the listener.
        obtain(key).flag = flag;
    }

    void setPath(String key, String path) {
        obtain(key).path = path;
    }

    void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * Adds other's entries, replacing this map's. A replaced entry's file that no entry points at
     * any more is deleted, and the listener is told.
     */
    void merge(AudioCacheMap other) {
        for( Map.Entry<String, CacheItem> entry : other.items.entrySet() ) {
            CacheItem replaced = items.put(entry.getKey(), entry.getValue());
            // Only the replacing entry's path is compared. For example, replaced "/m/a.mp3" and
            // new "/m/b.mp3" deletes a.mp3, while an equal or empty old path deletes nothing.
            if( replaced != null && replaced.path.length() > 0 && !replaced.path.equals(entry.getValue().path) ) {
                File file = new File(replaced.path);
                if( file.exists() ) {
                    // The listener is told even when the delete fails, with false. A file that
                    // does not exist gives no call at all.
                    boolean deleted = file.delete();
                    if( mapListener != null )
                        mapListener.fileDeleted(entry.getKey(), replaced.path, deleted);
                }
            }
        }
    }

    /**
     * Reads filename from the app's private files. A missing file throws FileNotFoundException;
     * a cancel stops the read with the items read so far.
     */
    void load(Context context, String filename, CancelSignal cancelSignal) throws IOException {
        String text;
        try( InputStream in = context.openFileInput(filename) ) {
            // The whole file is read as UTF-8 and its lines are joined with "\n" before parsing.
            text = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines().collect(Collectors.joining("\n"));
        }
        try {
            JSONObject json = new JSONObject(text);
            // getString throws JSONException when the key is missing; the catch below turns that
            // into an IOException.
            directory = json.getString("directory");
            JSONObject entries = json.getJSONObject("items");
            // The cancel is checked before each entry, and entries already put stay in the map.
            // The map is not cleared first, so loaded entries overwrite or add to the existing
            // ones.
            for( Iterator<String> keys = entries.keys(); keys.hasNext() && !cancelSignal.isCancelled(); ) {
                String key = keys.next();
                JSONObject entry = entries.getJSONObject(key);
                CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException for an unknown status name, which is
                // caught below.
                item.status = CacheItem.ItemStatus.valueOf(entry.getString("status"));
                item.path = entry.getString("path");
                item.flag = entry.getBoolean("flag");
                item.progress = entry.getInt("progress");
                items.put(key, item);
            }
        } catch( JSONException | IllegalArgumentException e ) {
            // Entries already put before the error stay in the map.
            throw new IOException("Unreadable audio cache " + filename, e);
        }
    }

    /**
     * Writes this map to filename in the app's private files; a cancel before the write leaves the
     * file as it was.
     */
    void save(Context context, String filename, CancelSignal cancelSignal) throws IOException {
        String text;
        try {
            JSONObject entries = new JSONObject();
            // Iteration over the ConcurrentHashMap is weakly consistent: an entry the main thread
            // changes meanwhile may or may not be written, and no ConcurrentModificationException
            // is thrown.
            for( Map.Entry<String, CacheItem> entry : items.entrySet() ) {
                CacheItem item = entry.getValue();
                entries.put(entry.getKey(), new JSONObject()
                  .put("status", item.status.name())
                  .put("path", item.path)
                  .put("flag", item.flag)
                  .put("progress", item.progress));
            }
            text = new JSONObject().put("directory", directory).put("items", entries).toString();
        } catch( JSONException e ) {
            throw new IOException(e);
        }
        // The cancel is checked only once, after the text is built. A cancel that comes once
        // writing has started does not stop the write.
        if( cancelSignal.isCancelled() )
            return;
        // MODE_PRIVATE replaces the whole file with the new text.
        try( OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE) ) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
