/*
 * Bridges a StreamInfoTask started in Radio241015.onPrepareDialog back to the activity. Results go
 * to showTrackInfo, which posts its dialog work to the main thread. Error text lands in the
 * activity's volatile lastBadHtml field, which differsFromLastBadHtml reads for later live
 * lookups.
 */
package com.lanrivel;

/**
 * Shows the fetched station info for the captured item. Only error codes -1 and -3 record an
 * error message.
 */
final class Radio241015_StationInfoListener implements StreamInfoTask.StationInfoListener {
	final /* package */ Radio241015 radio;
	@Override
	public final void onStationInfo(StationInfo info) {
		radio.showTrackInfo(item, info);
	}
	
	final /* package */ AudioItem item;
	Radio241015_StationInfoListener(Radio241015 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onError(final String text, final int code) {
    	switch(code) {
    	case -1:
	    	radio.lastBadHtml = text;
	        break;
	       
    	case -3:
	    	radio.lastBadHtml = text;
	        break;
    	}
	}
}
