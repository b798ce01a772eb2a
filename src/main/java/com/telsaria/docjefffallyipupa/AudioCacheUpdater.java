/*
 * Records a finished download in a given cache file. It changes the map registered for that file
 * in place, so the service sees the change, or else reads a separate map from the file. Path, flag
 * and DOWNLOADED status are set before the save, and the inherited reply reports the outcome.
 */
package com.telsaria.docjefffallyipupa;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that records a finished download in a cache file other than the current one: it
 * takes the map registered under that file, or reads the file, marks the item DOWNLOADED at its
 * path and writes the file. It replies with a SAVED, CANCELLED or ERROR intent, and goes to the
 * foreground at every start like AudioCacheSaver.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.telsaria.docjefffallyipupa.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Any other action returns without a reply.
            return;
        }
        String filename = intent.getStringExtra("com.telsaria.docjefffallyipupa.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.telsaria.docjefffallyipupa.extra.KEY");
        String action = "com.telsaria.docjefffallyipupa.AudioCacheUpdater.broadcast.ERROR";
        // A null or empty file name skips all work and replies ERROR.
        if (filename != null && filename.length() > 0) {
            cancelSignal = new CancelSignalImpl();
            try {
                AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
                if (cacheMap == null) {
                    cacheMap = new AudioCacheMap(null);
                    try {
                        // A cancel during this read leaves a partial map that is still updated and
                        // saved below.
                        cacheMap.load(this, filename, cancelSignal);
                    } catch (FileNotFoundException e) {
                        // A cache file that was never saved starts empty.
                    }
                }
                // The path comes from the PATH extra.
                cacheMap.setPath(key, intent.getStringExtra("com.telsaria.docjefffallyipupa.extra.PATH"));
                cacheMap.setFlag(key, true);
                // Set last, so a listener already sees the path and flag. On a registered map with
                // a listener, that listener runs on this worker thread.
                cacheMap.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
                // Writes the whole map back, including entries loaded from the file.
                cacheMap.save(this, filename, cancelSignal);
                action = cancelSignal.isCancelled()
                  ? "com.telsaria.docjefffallyipupa.AudioCacheUpdater.broadcast.CANCELLED"
                  : "com.telsaria.docjefffallyipupa.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        reply(intent, action);
    }
}
