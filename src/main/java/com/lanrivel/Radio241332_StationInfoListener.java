/*
 * Sends the station status of one stream item on to radio.showTrackInfo. The raw reply of a failed
 * fetch is kept in lastBadHtml.
 */
package com.lanrivel;

import com.lanrivel.StreamInfoTask.StationInfoListener;

final class Radio241332_StationInfoListener implements StationInfoListener
{
	final Radio241332 radio;
	final AudioItem item;
	
	Radio241332_StationInfoListener(Radio241332 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStationInfo(StationInfo stationInfo) {
		// StreamInfoTask also calls this with StationInfo.empty() right after onError, so
		// showTrackInfo always follows.
		radio.showTrackInfo(item, stationInfo);
	}
	
	@Override
	public final void onError(String text, int code) {
		// The failing page is kept only for error codes -3 and -1; any other failure is ignored.
		if(code == -3 || code == -1){
			radio.lastBadHtml = text;
		}
	}
}
