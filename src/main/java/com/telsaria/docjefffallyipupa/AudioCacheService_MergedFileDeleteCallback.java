/*
 * Holds the service and a path, but onDeleteResult has an empty body. The delete's outcome,
 * success or failure, changes nothing.
 */
package com.telsaria.docjefffallyipupa;

/**
 * Receives the result of deleting a merged cache file and ignores it.
 */
final class AudioCacheService_MergedFileDeleteCallback implements FileDeleteTask.DeleteCallback {
    final AudioCacheService service;
    final String path;

    AudioCacheService_MergedFileDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public void onDeleteResult(boolean success) {
    }
}
