/*
 * Receives the outcome of a track-info lookup for one item: it clears the outer screen's pending
 * task and item, removes dialog 3, stops blinking, fills the track-info fields, then refreshes the
 * list and shows dialog 2.
 */
package com.evdatro.kpopringtoneoffline;

final class Audio596580TrackInfoCallback implements TrackInfoCallback {
	final Audio596580 outer;
	final AudioItem item;

	Audio596580TrackInfoCallback(Audio596580 audio, AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.infoTask = null;
		this.outer.pendingItem = null;
		this.outer.removeDialog(3);
		this.outer.stopBlinking();
		this.outer.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			// With no track info, empty strings replace the previous item's artist, album and
			// year, so none of them is left stale or null.
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.startRefreshAnimation();
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.refreshList();
		this.outer.showDialog(2);
	}
}
