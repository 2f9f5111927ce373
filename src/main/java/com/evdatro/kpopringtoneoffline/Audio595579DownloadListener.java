package com.evdatro.kpopringtoneoffline;

final class Audio595579DownloadListener implements NetworkScanner.DownloadListener  {
  Audio595579DownloadListener(Audio595579 outer, final AudioItem audioItemBackfire) {
    this.outer = outer;
    item = audioItemBackfire;
  }

  final AudioItem item;
  final Audio595579 outer;

    @Override
    public final void onInfo(ShoutcastInfo info) {
        Audio595579.access$3300(outer, item, info);
    }

    @Override
    public final void onError(String badHtml, int errorCode) {
        // Case -3 falls through into -1, so both codes record the bad HTML. Other codes are
        // ignored.
        switch (errorCode) {
            case -3: {
            }
            case -1: {
                outer.lastBadHtml = badHtml;
            }
            default: {
                break;
            }
        }
    }
}
