/*
 * onStartCommand runs on the main thread, goes to the foreground and hands the intent to the
 * IntentService queue. onHandleIntent then takes requests one at a time on the worker thread. It
 * finds the map by the FILENAME extra through AudioCacheService.getCache, saves it, and broadcasts
 * the outcome through reply. AudioCacheUpdater inherits this lifecycle, the signal and reply.
 */
package com.telsaria.docjefffallyipupa;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService that writes the AudioCacheMap registered under a file name to that file on a
 * worker thread. It replies with a SAVED, CANCELLED or ERROR intent. It is started with
 * startForegroundService, so every start puts it in the foreground first.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Set in onCreate, which runs before any request reaches reply.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each request. onDestroy cancels only the save that is current.
     */
    volatile CancelSignal cancelSignal;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A cancel here only matters if the running save has not yet reached its check before
        // writing.
        if (cancelSignal != null) {
            cancelSignal.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The channel is made by AudioCacheService, the only one that starts this service.
        Notification notification = new NotificationCompat.Builder(this, "audio_cache")
          .setContentTitle(getString(R.string.audio_manager_notification_channel))
          .setSmallIcon(android.R.drawable.stat_notify_sync)
          .setOngoing(true)
          .build();
        // Called on every start, because a service started with startForegroundService must call
        // startForeground soon after or the system stops the app.
        startForeground(R.id.audio_cache_notification, notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.telsaria.docjefffallyipupa.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        // ERROR is the default, which covers both a file name with no registered map and an
        // IOException.
        String action = "com.telsaria.docjefffallyipupa.AudioCacheSaver.broadcast.ERROR";
        if (cacheMap != null) {
            // A new signal for each request, so a cancel of an earlier save does not carry over.
            cancelSignal = new CancelSignalImpl();
            try {
                cacheMap.save(this, filename, cancelSignal);
                // CANCELLED means a cancel came during the save; if it came before the write, the
                // file is left as it was.
                action = cancelSignal.isCancelled()
                  ? "com.telsaria.docjefffallyipupa.AudioCacheSaver.broadcast.CANCELLED"
                  : "com.telsaria.docjefffallyipupa.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        reply(intent, action);
    }

    /**
     * The request's extras are copied into every reply so receivers can match the reply to its
     * request.
     */
    void reply(Intent request, String action) {
        Intent reply = new Intent();
        reply.setAction(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Because the extras are copied, the FILENAME extra comes back in the reply.
        reply.putExtras(request.getExtras());
        broadcastManager.sendBroadcast(reply);
    }
}
