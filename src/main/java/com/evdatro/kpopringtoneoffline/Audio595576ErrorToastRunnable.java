/*
 * When run, it closes the activity's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.evdatro.kpopringtoneoffline;

import android.widget.Toast;

final class Audio595576ErrorToastRunnable implements Runnable {
	final Audio595576 activity;

	Audio595576ErrorToastRunnable(Audio595576 activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
