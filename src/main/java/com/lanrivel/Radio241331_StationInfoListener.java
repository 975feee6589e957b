/*
 * Passes the station status for one stream item on to radio.showTrackInfo. For failures that have
 * a server reply, it also keeps that reply.
 */
package com.lanrivel;

final class Radio241331_StationInfoListener implements StreamInfoTask.StationInfoListener {

	final Radio241331 radio;
	final AudioItem item;

	Radio241331_StationInfoListener(Radio241331 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStationInfo(StationInfo stationInfo) {
		
		// On failure StreamInfoTask calls onError first and then sends StationInfo.empty() here,
		// so this line runs either way.
		radio.showTrackInfo(item, stationInfo);

	}

	@Override
	public final void onError(String html, int errorCode) {
		
		// Only codes -3 and -1 keep the returned HTML in lastBadHtml. Other codes are ignored.
		switch (errorCode) {
		case -3:
		case -1:

			radio.lastBadHtml = html;
			break;

		}
		
	}

}
