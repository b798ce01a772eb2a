/*
 * Runs on the main handler for items whose type is neither "shoutcast" nor "mp3". It removes
 * dialog 3 and this activity's pending timeout before filling the shared fields, so no failure
 * toast follows the info dialog.
 */
package com.telsaria.docjefffallyipupa;

/**
 * Opens dialog 2 with only the item's title and description. All looked-up fields are blanked, so
 * no earlier item's values remain.
 */
final class Audio462495_PlainTrackInfo implements Runnable {
  Audio462495_PlainTrackInfo(Audio462495 audio462495, AudioItem audioitem) {
    outer = audio462495;
    item = audioitem;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Audio462495.clearPendingTrackInfo(outer);
    // Scrolls a reused dialog 2 to the top before its text changes.
    Audio462495.resetTrackInfoViews(outer);
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Audio462495.updateTrackInfoViews(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }

  final Audio462495 outer;
  final AudioItem item;
}
