package com.evdatro.kpopringtoneoffline;

final class Audio595579TrackInfoCallback implements TrackInfoCallback  {
  Audio595579TrackInfoCallback(Audio595579 outer, final AudioItem audioItemBackfire) {
    this.outer = outer;
    item = audioItemBackfire;
  }

  final AudioItem item;
  final Audio595579 outer;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the track details.
        outer.removeDialog(3);
        Audio595579.access$5300(outer);
        outer.trackInfoTitle = item.title;

        // A null trackInfo leaves the artist, album and year blank, but the title and description
        // still come from the item.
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
        Audio595579.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio595579.access$5500(outer);
        outer.showDialog(2);
    }
}
