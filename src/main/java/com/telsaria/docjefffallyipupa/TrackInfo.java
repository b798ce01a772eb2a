/*
 * Plain holder filled by TrackInfoTask from MediaMetadataRetriever tags.
 */
package com.telsaria.docjefffallyipupa;

/**
 * The tags read from a track; a tag the track lacks is null.
 */
public class TrackInfo {
    String artist;
    String album;
    String year;
}
