/*
 * Fires 20 seconds after a tap unless a result removed it first; it closes dialog 3 and shows a
 * failure toast.
 */
package com.telsaria.docjefffallyipupa;

import android.widget.Toast;

final class Audio462495_TrackInfoTimeout implements Runnable {
  Audio462495_TrackInfoTimeout(Audio462495 audio462495) {
    outer = audio462495;
  }

  @Override
  public final void run() {
    // Dialog 3 is closed here although no info dialog follows.
    outer.removeDialog(3);
    // Shown with the activity as its context.
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio462495 outer;
}
