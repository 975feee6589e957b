/*
 * Opens track dialog 2 for one AudioItem when no tags are read. The result is the same as the
 * listener's null-trackInfo path.
 */
package com.lanrivel;

final class Radio241331_TrackInfoWithoutTags implements Runnable {

	final Radio241331 radio;
	final AudioItem item;

	Radio241331_TrackInfoWithoutTags(Radio241331 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		
		radio.removeDialog(3);
		// Only title and description come from the item. Every other field is set to an empty
		// string.
		radio.trackInfoTask = null;
		// pendingTrackInfoItem is cleared before the fields are set; the listener clears it after.
		radio.pendingTrackInfoItem = null;
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		// Zero opens the dialog's text at its top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		
		radio.showDialog(2);

	}
	
}
