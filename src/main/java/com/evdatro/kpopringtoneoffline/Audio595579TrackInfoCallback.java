package com.evdatro.kpopringtoneoffline;

final class Audio595579TrackInfoCallback implements TrackInfoCallback  {
  Audio595579TrackInfoCallback(Audio595579 outer, final AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  final AudioItem item;
  final Audio595579 outer;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the track details.
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;
        outer.removeDialog(3);
        outer.stopBlinking();
        outer.trackInfoTitle = trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0
                ? trackInfo.title : item.title;

        // A null trackInfo leaves the artist, album and year blank; the title comes from the tags
        // or else from the item, and the description from the item.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showRefreshProgress();
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.refreshAdapter();
        outer.showDialog(2);
    }
}
