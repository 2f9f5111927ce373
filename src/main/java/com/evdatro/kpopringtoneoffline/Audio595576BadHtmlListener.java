package com.evdatro.kpopringtoneoffline;

final class Audio595576BadHtmlListener implements ShoutcastInfoTask.DownloadListener {
	final Audio595576 activity;
	final AudioItem item; 

	Audio595576BadHtmlListener(Audio595576 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onInfo(ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}

	/**
	 * Only ERROR_BAD_PAGE and ERROR_HTTP (the server answered, with no status page) mark the stream's
	 * page as bad, so it is not fetched again; all other codes are ignored. The dialog then shows
	 * the track without stream details.
	 */
	@Override
	public void onError(String html, int httpErrorCode) {
		switch (httpErrorCode) {
		case ShoutcastInfoTask.ERROR_BAD_PAGE:
		case ShoutcastInfoTask.ERROR_HTTP:
			activity.lastBadHtml = item.uri;
			break;
		default:
			break;
		}
		activity.showTrackInfo(item, ShoutcastInfo.empty());
	}
}
