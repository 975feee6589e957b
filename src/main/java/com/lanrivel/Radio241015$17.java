package com.lanrivel;

/**
 * Shows the item's file name and description with empty title, artist, label and URL.
 */
final class Radio241015$17 implements Runnable {
	final /* package */ Radio241015 radio;
	final /* package */ AudioItem item; 
	Radio241015$17(Radio241015 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);

		radio.stopRefreshSpinner();

		// Here the state is cleared before the fields are set, while the metadata callback clears
		// it afterwards.
		radio.clearTrackInfoState();

		radio.trackFileName = item.fileName; // current filename
		radio.trackTitle = "";
		radio.trackArtist = "";
		radio.trackLabel = "";
		radio.trackUrl = "";
		radio.trackDescription = item.description;

		radio.populateTrackInfo();
		radio.trackInfoAvailable = true;
		radio.showDialog(2);
	}
	
}
