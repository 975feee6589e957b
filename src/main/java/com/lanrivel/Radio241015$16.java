package com.lanrivel;

/**
 * Fills the track fields for the captured item, using empty strings when trackInfo is null.
 */
final class Radio241015$16 implements MetadataListener {
	final /* package */ Radio241015 radio;
	final /* package */ AudioItem item; 
	Radio241015$16(Radio241015 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackInfo trackInfo) {
		radio.removeDialog(3);

		radio.stopRefreshSpinner();

		// The file name and description come from the item whether or not metadata arrived.
		radio.trackFileName = item.fileName; // current filename

		if (trackInfo != null) {
			radio.trackTitle = trackInfo.title;
			radio.trackArtist = trackInfo.artist;
			radio.trackLabel = trackInfo.label;
		}
		else {
			// No info
			radio.trackTitle = "";
			radio.trackArtist = "";
			radio.trackLabel = "";
		}
		radio.trackUrl = "";
		radio.trackDescription = item.description;

		radio.populateTrackInfo();
		// The flag is set only after the fields are populated, and dialog 2 is shown last.
		radio.trackInfoAvailable = true;
		radio.clearTrackInfoState();
		radio.showDialog(2);
	}
	
}
