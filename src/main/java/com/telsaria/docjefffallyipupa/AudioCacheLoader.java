/*
 * Loads an audio cache map from a named file on the IntentService worker and reports the outcome
 * as a local broadcast. The outcome is LOADED after the map is handed to
 * AudioCacheService.storeCache, or else CANCELLED, FILE_NOT_FOUND or ERROR. Every broadcast copies
 * the request's extras, so receivers can match it to their request. A CancelSignal made for each
 * request is shared with onStartCommand and onDestroy, which cancel it from the main thread.
 */
package com.telsaria.docjefffallyipupa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker sets it while onStartCommand and onDestroy read it on the main
     * thread.
     */
    private volatile CancelSignal cancelSignal;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (cancelSignal != null) {
            // Destroying the service cancels any load still running on the worker.
            cancelSignal.cancel();
            cancelSignal = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent cachedIntent;
        String filename = intent.getStringExtra("com.telsaria.docjefffallyipupa.extra.FILENAME");
        // A missing or empty filename is reported at once as ERROR, with all of the request's
        // extras copied.
        if (filename == null || filename.length() <= 0 ) {
            cachedIntent = new Intent();
            cachedIntent.setAction("com.telsaria.docjefffallyipupa.AudioCacheLoader.broadcast.ERROR");
            cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                cachedIntent.putExtras(intent);
            }
            broadcastManager.sendBroadcast(cachedIntent);
            return;
        }
        // Kept here too, because onDestroy clears the field while this load may still run.
        CancelSignal cancelSignal = this.cancelSignal = new CancelSignalImpl();
        try {
            AudioCacheMap cacheMap = new AudioCacheMap(null);
            // The load is given the signal, and the result is checked only after it returns, so a
            // cancelled map is never stored.
            cacheMap.load(this, filename, cancelSignal);
            if (cancelSignal.isCancelled() ) {
                cachedIntent = new Intent();
                cachedIntent.setAction("com.telsaria.docjefffallyipupa.AudioCacheLoader.broadcast.CANCELLED");
                cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    cachedIntent.putExtras(intent.getExtras());
                }
                cachedIntent.putExtra("com.telsaria.docjefffallyipupa.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(cachedIntent);
                return;
            }
            // Only a load that completed without being cancelled reaches the shared cache.
            AudioCacheService.storeCache(filename, cacheMap);
            cachedIntent = new Intent();
            cachedIntent.setAction("com.telsaria.docjefffallyipupa.AudioCacheLoader.broadcast.LOADED");
            cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                cachedIntent.putExtras(intent.getExtras());
            }
            broadcastManager.sendBroadcast(cachedIntent);
            return;
        } catch (FileNotFoundException e) {
            cachedIntent = new Intent();
            cachedIntent.setAction("com.telsaria.docjefffallyipupa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                cachedIntent.putExtras(intent.getExtras());
            }
            broadcastManager.sendBroadcast(cachedIntent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an IOException, which is reported as a generic ERROR.
        cachedIntent = new Intent();
        cachedIntent.setAction("com.telsaria.docjefffallyipupa.AudioCacheLoader.broadcast.ERROR");
        cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            cachedIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(cachedIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.telsaria.docjefffallyipupa.AudioCacheLoader.action.CANCEL")) {
                // The signal exists only once a load has started; before that, stopping the
                // service is all a cancel does.
                if (cancelSignal != null) {
                    cancelSignal.cancel();
                }
                stopSelf();
                // Not queued, so the worker never takes it for a load request.
                return START_NOT_STICKY;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
