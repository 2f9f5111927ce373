package com.evdatro.kpopringtoneoffline;

final class Audio596580$16 implements ShoutcastInfoTask.DownloadListener {
	final Audio596580 outer;
	final /* synthetic */ AudioItem item;

	Audio596580$16(Audio596580 audio, AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo info) {
		Audio596580.access$3300(this.outer, this.item, info);
	}

	@Override
	public final void onFailure(String response, int errorCode) {
		// Only error codes -3 and -1 keep the response in lastHtml; other failures are ignored.
		if ((errorCode != -3) && (errorCode != -1))
			return;
		this.outer.lastHtml = response;
	}
}
