package com.evdatro.kpopringtoneoffline;

final class Audio595576BadHtmlListener implements BadHtmlLoader.DownloadListener {
	final Audio595576 activity;
	final AudioItem item; 

	Audio595576BadHtmlListener(Audio595576 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onInfoLoaded(ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}

	/**
	 * Only error codes -1 and -3 store the returned HTML on the activity; all other codes are
	 * ignored.
	 */
	@Override
	public void onError(String html, int httpErrorCode) {
		switch (httpErrorCode) {
		case -1:
		case -3:
			activity.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
