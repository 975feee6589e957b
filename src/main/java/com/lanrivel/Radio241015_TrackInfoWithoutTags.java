/*
 * Fills the same radio fields as the metadata listener's null-info path, but without waiting for
 * any tags.
 */
package com.lanrivel;

/**
 * Shows the item's title and description with empty artist, album, year and station info.
 */
final class Radio241015_TrackInfoWithoutTags implements Runnable {
	final /* package */ Radio241015 radio;
	final /* package */ AudioItem item; 
	Radio241015_TrackInfoWithoutTags(Radio241015 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
		radio.removeDialog(Radio241015.DIALOG_GETTING_TRACK_INFO);

		radio.trackInfoTask = null;

		// Here the state is cleared before the fields are set, while the metadata callback clears
		// it afterwards.
		radio.trackInfoItem = null;

		// Title and description are the only values the item supplies.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		// The scroll offset and the showing flag are reset, as in the listener, so the dialog
		// opens at its top and the radio knows it is up.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(Radio241015.DIALOG_TRACK_INFO);
	}
	
}
