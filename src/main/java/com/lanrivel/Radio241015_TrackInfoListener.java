/*
 * Takes the metadata lookup's result for one AudioItem and turns it into the state the track
 * dialog reads: it closes the progress dialog, drops the finished task, copies tags and item text
 * into the radio's trackInfo fields and opens dialog 2.
 */
package com.lanrivel;

/**
 * Fills the track fields for the captured item, using empty strings when info is null.
 */
final class Radio241015_TrackInfoListener implements MetadataListener {
	final /* package */ Radio241015 radio;
	final /* package */ AudioItem item; 
	Radio241015_TrackInfoListener(Radio241015 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(Radio241015.DIALOG_GETTING_TRACK_INFO);

		radio.trackInfoTask = null;

		// The title and description come from the item whether or not metadata arrived.
		radio.trackInfoTitle = item.title;

		if (info != null) {
			// TrackInfo already turns missing tags into empty strings, so these three fields end
			// up non-null on both branches.
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else {
			// No info
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		// Zero opens the new dialog at its top, not at an earlier track's scroll offset.
		radio.trackInfoScrollY = 0;
		// The flag is set only after the fields are populated, and dialog 2 is shown last.
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		radio.showDialog(Radio241015.DIALOG_TRACK_INFO);
	}
	
}
