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
  public final void onError(String s, int i) {
    // Only the error codes -1 and -3 keep the returned text.
    switch (i) {
     default:
       return;
     case -1:
     case -3:
       outer.lastBadHtml = s;
       return;
    }
  }

  @Override
  public final void onResult(ShoutcastInfo shoutcastinfo) {
    outer.showTrackInfo(item, shoutcastinfo);
  }

  final Audio462495 outer;
  final AudioItem item;
}
