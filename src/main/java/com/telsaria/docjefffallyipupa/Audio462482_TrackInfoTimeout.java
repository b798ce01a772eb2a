/*
 * Posted by onListItemClick 20 seconds after a tap. It runs only if no result removed it first
 * through clearPendingTrackInfo.
 */
package com.telsaria.docjefffallyipupa;

import android.widget.Toast;

final class Audio462482_TrackInfoTimeout implements Runnable {
  Audio462482_TrackInfoTimeout(Audio462482 audio462482) {
    outer = audio462482;
  }

  @Override
  public final void run() {
    // Dialog 3 is closed here although no info dialog follows.
    outer.removeDialog(3);
    // The long toast is the only failure report the user sees.
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio462482 outer;
}
