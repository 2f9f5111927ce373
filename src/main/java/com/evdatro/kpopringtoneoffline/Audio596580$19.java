package com.evdatro.kpopringtoneoffline;

import android.widget.Toast;

final class Audio596580$19 implements Runnable {
	final Audio596580 outer;

	Audio596580$19(Audio596580 audio) {
		this.outer = audio;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
