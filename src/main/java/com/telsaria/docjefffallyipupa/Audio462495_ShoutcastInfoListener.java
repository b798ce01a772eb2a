/*
 * Takes the result of a Shoutcast lookup for this album's activity. onResult goes through the
 * inherited showTrackInfo; an error leaves dialog 3 open until the 20-second timeout removes it.
 */
package com.telsaria.docjefffallyipupa;

/**
 * Receives the Shoutcast lookup for one item. Errors never open a dialog; at most they store text
 * on the outer activity.
 */
final class Audio462495_ShoutcastInfoListener implements ShoutcastInfoFetcher.ResultListener {
  Audio462495_ShoutcastInfoListener(Audio462495 audio462495, AudioItem audioitem) {
    outer = audio462495;
    item = audioitem;
  }

  @Override
  public final void onError(String text, int code) {
    // Only the error codes -1 and -3 keep the returned text.
    switch (code) {
     default:
       return;
     case -1:
     case -3:
       // Stored in the subclass field lastBadHtml, not in the inherited lastHtml.
       outer.lastBadHtml = text;
       return;
    }
  }

  @Override
  public final void onResult(ShoutcastInfo info) {
    outer.showTrackInfo(item, info);
  }

  final Audio462495 outer;
  final AudioItem item;
}
