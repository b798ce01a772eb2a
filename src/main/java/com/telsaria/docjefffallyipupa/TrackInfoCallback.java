/*
 * Receives the result of a TrackInfoTask once its background read ends.
 */
package com.telsaria.docjefffallyipupa;

public interface TrackInfoCallback {
    /** Called on the main thread; trackInfo is null when the track could not be read. */
    void onTrackInfo(TrackInfo trackInfo);
}
