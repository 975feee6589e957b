package com.lanrivel;

final class Radio241331$17 implements Runnable {

	final Radio241331 radio;
	final AudioItem item;

	Radio241331$17(Radio241331 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		
		radio.removeDialog(3);
		// Only title and description come from the item. Every other field is set to an empty
		// string.
		Radio241331.clearTrackInfo(radio);
		Radio241331.updateTrackInfoUi(radio);
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		Radio241331.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		
		radio.showDialog(2);

	}
	
}
