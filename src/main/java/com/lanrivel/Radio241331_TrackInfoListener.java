/*
 * Handles the metadata result for one AudioItem. It closes dialog 3, clears the task and the
 * pending item, and fills the radio's track fields from the tags and the item before it opens
 * dialog 2.
 */
package com.lanrivel;

final class Radio241331_TrackInfoListener implements MetadataListener {
	final Radio241331 radio;
	final AudioItem item;

	Radio241331_TrackInfoListener(Radio241331 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		// Dialog 3 is removed and the fields reset before dialog 2 is shown with the new values.
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		
		radio.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year as empty strings rather than null.
		if (trackInfo != null) {
			// TrackInfo never holds null tags, since missing ones become "".
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Station text is blanked on both paths, so a stream's earlier value cannot show here.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.trackInfoScrollY = 0;
		
		// showingTrackInfo is set before pendingTrackInfoItem is cleared.
		radio.showingTrackInfo = true;
        // This radio keeps the waiting item in pendingTrackInfoItem. It is cleared here only after
        // the fields are filled.
        radio.pendingTrackInfoItem = null;
		
		radio.showDialog(2);

	}

}
