/*
 * Receives the metadata lookup result for one AudioItem and turns it into the Radio241004 track
 * info dialog. The captured item supplies title and description, and the TrackInfo supplies
 * artist, album and year. trackInfoTask and trackInfoItem are cleared to mark the lookup as
 * finished. Every shared field is written before showDialog(2), so the dialog never shows
 * leftovers from an earlier item.
 */
package com.lanrivel;

final class Radio241004_TrackInfoListener implements MetadataListener {
	final Radio241004 radio;
	final AudioItem item;
	
	Radio241004_TrackInfoListener(Radio241004 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// dialog 3 shows progress, dialog 2 shows the track info
		this.radio.removeDialog(3);
		// Title and description always come from the item, never from trackInfo.
		this.radio.trackInfoTask = null;
		this.radio.trackInfoTitle = this.item.title;
		// With null track info, artist, album and year become empty strings rather than null. The
		// shoutcast field is always blank on this path.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		// Reset so the new dialog opens at its top rather than where the last one was scrolled.
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.trackInfoItem = null;
		this.radio.showDialog(2);
	}
}
