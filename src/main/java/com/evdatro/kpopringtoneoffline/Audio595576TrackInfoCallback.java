/*
 * Receives a track-info lookup result and hands it to the activity. It clears the pending task
 * references, closes dialog 3, fills the track-info fields, refreshes the list and opens dialog 2.
 */
package com.evdatro.kpopringtoneoffline;

final class Audio595576TrackInfoCallback implements TrackInfoCallback {
	final Audio595576 activity;
	final AudioItem item;

	Audio595576TrackInfoCallback(Audio595576 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override 
	public void onTrackInfo(TrackInfo trackInfo) {
		activity.trackInfoTask = null;
		activity.gettingTrackInfo = null;
		activity.removeDialog(3);
		activity.stopTitleBlink();
		// A missing or empty fetched title falls back to the item's title; for example, a title of
		// "" shows item.title.
		activity.trackInfoTitle = trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0
				? trackInfo.title : item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Stream text is blank on this path, and the description always comes from the item, not
		// from the lookup.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.startRefreshAnimation();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.refreshList();
		activity.showDialog(2);
	}
}
