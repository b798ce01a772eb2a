/*
 * A track's four values, fixed at construction. onListItemClick reads type to pick the lookup and
 * passes file to it.
 */
package com.telsaria.docjefffallyipupa;

/**
 * One track of a playlist. file is the track's uri; type tells how its info is looked up
 * ("shoutcast", "mp3" or another).
 */
public class AudioItem {
    final String file;
    final String title;
    final String description;
    final String type;

    AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The title, as a list row shows it. */
    @Override
    public String toString() {
        // ArrayAdapter uses this text for each row of the album list.
        return title;
    }
}
