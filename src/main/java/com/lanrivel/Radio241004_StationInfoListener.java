package com.lanrivel;

final class Radio241004_StationInfoListener implements StreamInfoTask.StationInfoListener {
	final Radio241004 radio;
	final AudioItem item;
	
	Radio241004_StationInfoListener(Radio241004 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int type) {
		// Only response types -3 and -1 keep the HTML in lastBadHtml. Other types drop it.
		if ((type == -3) ||
			(type == -1)) {
			this.radio.lastBadHtml = html;
		}
	}
	
	@Override
	public final void onStationInfo(StationInfo info) {
		this.radio.showTrackInfo(this.item, info);
	}
}
