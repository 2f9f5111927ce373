/*
 * Closes dialog 3 on the host activity and shows a long toast saying that track info could not be
 * fetched.
 */
package com.evdatro.kpopringtoneoffline;

import android.widget.Toast;

final class Audio595579ErrorRunnable implements Runnable  {
  Audio595579ErrorRunnable(Audio595579 outer) {
    this.outer = outer;
  }

  final Audio595579 outer;

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
