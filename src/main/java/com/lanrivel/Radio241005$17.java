package com.lanrivel;

final class Radio241005$17 implements Runnable {
	final Radio241005 outer;
	final AudioItem item;

	Radio241005$17(Radio241005 outer_, AudioItem item_) {
		super();
		outer = outer_;
		item = item_;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Radio241005.clearTrackInfo(outer);
		// Unlike the metadata listener, this notifies before the fields are filled, and it always
		// leaves artist, album and year blank.
		Radio241005.notifyTrackInfoChanged(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio241005.prepareTrackInfoFields(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
