/*
 * Closes dialog 3 on the given screen and shows a long toast saying the track's info could not be
 * got.
 */
package com.evdatro.kpopringtoneoffline;

import android.widget.Toast;

final class Audio596580ErrorToastRunnable implements Runnable {
	final Audio596580 outer;

	Audio596580ErrorToastRunnable(Audio596580 audio) {
		this.outer = audio;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
