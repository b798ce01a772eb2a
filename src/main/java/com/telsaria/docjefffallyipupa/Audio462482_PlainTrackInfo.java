/*
 * Audio462482.onListItemClick posts this on the main handler for items whose type is neither
 * "shoutcast" nor "mp3". It closes dialog 3, drops the pending timeout so no toast follows, and
 * then opens dialog 2.
 */
package com.telsaria.docjefffallyipupa;

/**
 * Opens dialog 2 with only the item's title and description. All looked-up fields are blanked, so
 * no earlier item's values remain.
 */
final class Audio462482_PlainTrackInfo implements Runnable {
  Audio462482_PlainTrackInfo(Audio462482 audio462482, AudioItem audioitem) {
    outer = audio462482;
    item = audioitem;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    // Without this, the 20-second timeout would still show its failure toast.
    Audio462482.clearPendingTrackInfo(outer);
    Audio462482.resetTrackInfoViews(outer);
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Audio462482.updateTrackInfoViews(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }

  final Audio462482 outer;
  final AudioItem item;
}
