/*
 * Handles the metadata lookup result for one AudioItem. It fills the radio's track fields from the
 * tags and the item, then replaces progress dialog 3 with track dialog 2.
 */
package com.lanrivel;

final class Radio241332_TrackInfoListener implements MetadataListener
{
	final Radio241332 radio;
	final AudioItem item;
	
	Radio241332_TrackInfoListener(Radio241332 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result) {
		radio.removeDialog(3);
		// This radio holds the running lookup in currentLoader, which is cleared as soon as a
		// result arrives.
		radio.currentLoader = null;
		radio.trackInfoTitle = item.title;
		
		if(result != null){
			// TrackInfo has already turned missing tags into "", so these are never null.
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		}
		else{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The fields are filled before showDialog so the dialog opens with current values.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		radio.showDialog(2);
	}
}
