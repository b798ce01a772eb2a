/*
 * A Shoutcast lookup reports here. A result goes to showTrackInfo, which closes dialog 3 and
 * clears the timeout. An error leaves both in place, so the timeout closes dialog 3 and shows its
 * toast 20 seconds after the tap.
 */
package com.telsaria.docjefffallyipupa;

/**
 * Receives the Shoutcast lookup for one item. Errors never open a dialog; at most they store text
 * on the outer activity.
 */
final class Audio462482_ShoutcastInfoListener implements ShoutcastInfoFetcher.ResultListener {
  Audio462482_ShoutcastInfoListener(Audio462482 audio462482, AudioItem audioitem) {
    outer = audio462482;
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
       outer.lastHtml = text;
       return;
    }
  }

  @Override
  public final void onResult(ShoutcastInfo info) {
    // Opens dialog 2 for the item this listener was made with.
    outer.showTrackInfo(item, info);
  }

  final Audio462482 outer;
  final AudioItem item;
}
