/*
 * Closes dialog 3, stops the blinking and refreshes the list, then opens dialog 2 with only the
 * item's title and description, clearing artist, album, year and stream details and scrolling back
 * to the top.
 */
package com.evdatro.kpopringtoneoffline;

final class Audio595579ResetRunnable implements Runnable  {
  Audio595579ResetRunnable(Audio595579 outer, final AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  final AudioItem item;
  final Audio595579 outer;

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopBlinking();
        outer.refreshAdapter();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showRefreshProgress();
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
