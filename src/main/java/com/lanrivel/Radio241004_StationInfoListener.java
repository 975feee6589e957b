/*
 * Callback for a StreamInfoTask station query on Radio241004. Station info goes to showTrackInfo
 * with the item, while errors are only recorded in lastBadHtml and never shown.
 */
package com.lanrivel;

final class Radio241004_StationInfoListener implements StreamInfoTask.StationInfoListener {
	final Radio241004 radio;
	final AudioItem item;
	
	Radio241004_StationInfoListener(Radio241004 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String text, int code) {
		// Only error codes -3 and -1 keep the text in lastBadHtml. Other codes leave it unchanged.
		if ((code == -3) ||
			(code == -1)) {
			this.radio.lastBadHtml = text;
		}
	}
	
	@Override
	public final void onStationInfo(StationInfo info) {
		this.radio.showTrackInfo(this.item, info);
	}
}
