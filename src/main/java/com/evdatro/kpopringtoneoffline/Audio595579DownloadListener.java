package com.evdatro.kpopringtoneoffline;

final class Audio595579DownloadListener implements ShoutcastInfoTask.DownloadListener  {
  Audio595579DownloadListener(Audio595579 outer, final AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  final AudioItem item;
  final Audio595579 outer;

    @Override
    public final void onInfo(ShoutcastInfo info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String badHtml, int errorCode) {
        // ERROR_HTTP falls through into ERROR_BAD_PAGE, so both codes (the server answered, with
        // no status page) mark the stream's page as bad. Other codes are ignored. The track is
        // then shown without stream details.
        switch (errorCode) {
            case ShoutcastInfoTask.ERROR_HTTP: {
            }
            case ShoutcastInfoTask.ERROR_BAD_PAGE: {
                outer.lastBadHtml = item.uri;
            }
            default: {
                break;
            }
        }
        outer.showTrackInfo(item, ShoutcastInfo.empty());
    }
}
