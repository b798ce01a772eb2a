/*
 * TrackInfoTask reports an "mp3" item's lookup here. Dialog 3 and the timeout are removed first,
 * so the failure toast cannot follow once this has run.
 */
package com.telsaria.docjefffallyipupa;

/**
 * Fills the track info fields for this item, then replaces dialog 3 with dialog 2.
 */
final class Audio462482_TrackInfoCallback implements TrackInfoCallback {
  Audio462482_TrackInfoCallback(Audio462482 audio462482, AudioItem audioitem) {
    outer = audio462482;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    outer.removeDialog(3);
    Audio462482.clearPendingTrackInfo(outer);
    // The title always comes from the playlist item, never from the lookup.
    outer.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings.
    if (trackInfo != null) {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    // Blanked because the fields are shared with Shoutcast items, whose earlier value would
    // otherwise remain.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    // Called before the dialog is shown, so a dialog 2 that is already made shows the new values.
    Audio462482.updateTrackInfoViews(outer);
    outer.showingTrackInfo = true;
    Audio462482.resetTrackInfoViews(outer);
    outer.showDialog(2);
  }

  final Audio462482 outer;
  final AudioItem item;
}
