/*
 * Opens track dialog 2 for one AudioItem straight away, with no tag lookup. It leaves the same
 * field values as a null result does in the listener.
 */
package com.lanrivel;

final class Radio241332_TrackInfoWithoutTags implements Runnable
{
	final Radio241332 radio;
	final AudioItem item;
	
	Radio241332_TrackInfoWithoutTags(Radio241332 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		// Both the loader and trackInfoItem are cleared before any field is written.
		radio.currentLoader = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		// These are cleared so nothing from an earlier track remains.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
