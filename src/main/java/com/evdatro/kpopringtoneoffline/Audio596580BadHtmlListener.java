package com.evdatro.kpopringtoneoffline;

final class Audio596580BadHtmlListener implements ShoutcastInfoTask.DownloadListener {
	final Audio596580 outer;
	final AudioItem item;

	Audio596580BadHtmlListener(Audio596580 audio, AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void onInfo(ShoutcastInfo info) {
		this.outer.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String response, int errorCode) {
		// Only ERROR_HTTP and ERROR_BAD_PAGE (the server answered, with no status page) keep the
		// stream in lastBadHtml, so it is not asked again; other failures are not kept. The track is
		// then shown without stream details.
		if ((errorCode == ShoutcastInfoTask.ERROR_HTTP) || (errorCode == ShoutcastInfoTask.ERROR_BAD_PAGE))
			this.outer.lastBadHtml = this.item.uri;
		this.outer.showTrackInfo(this.item, ShoutcastInfo.empty());
	}
}
