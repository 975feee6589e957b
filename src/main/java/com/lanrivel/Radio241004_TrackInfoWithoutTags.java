/*
 * Runnable that shows the Radio241004 track info dialog for an item whose tags could not be read.
 * It closes the progress dialog and clears the lookup references. It then fills the shared fields
 * from the item's title and description alone, leaving the other fields empty.
 */
package com.lanrivel;

final class Radio241004_TrackInfoWithoutTags implements Runnable {
	final Radio241004 radio;
	final AudioItem item;

	Radio241004_TrackInfoWithoutTags(Radio241004 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// dialog 3 shows progress, dialog 2 shows the track info
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.trackInfoItem = null;
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
