package com.telsaria.docjefffallyipupa;

/**
 * Receives the result of deleting a merged cache file and ignores it.
 */
final class AudioCacheService$2 implements FileDeleteTask.DeleteCallback {
    final AudioCacheService service;
    final String path;

    AudioCacheService$2(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public void onDeleteResult(boolean success) {
    }
}
