/*
 * Closes dialog 3, stops the blinking, refreshes the list, fills the screen's track-info fields
 * from the item alone and opens dialog 2.
 */
package com.evdatro.kpopringtoneoffline;

/**
 * Fallback showing dialog 2 with only the item's title and description, every looked-up field
 * blank.
 */
final class Audio596580ShowPlaceholderInfoRunnable implements Runnable {
	final Audio596580 outer;
	final AudioItem item;

	Audio596580ShowPlaceholderInfoRunnable(Audio596580 audio, AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.stopBlinking();
		this.outer.refreshList();
		this.outer.trackInfoTitle = this.item.title;
		// Blank strings, not null, so details left from a previous track do not show.
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.startRefreshAnimation();
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
