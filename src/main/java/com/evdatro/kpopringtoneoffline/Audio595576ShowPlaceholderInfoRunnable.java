/*
 * Fills the activity's track-info fields from the item alone, leaving artist, album, year and
 * stream text blank. It first closes dialog 3, stops the title blink and refreshes the list, then
 * opens dialog 2 scrolled to the top.
 */
package com.evdatro.kpopringtoneoffline;

final class Audio595576ShowPlaceholderInfoRunnable implements Runnable {
	final Audio595576 activity;
	final AudioItem item; 
	
	Audio595576ShowPlaceholderInfoRunnable(Audio595576 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void run() {
		activity.removeDialog(3);
		activity.stopTitleBlink();
		activity.refreshList();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.startRefreshAnimation();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
