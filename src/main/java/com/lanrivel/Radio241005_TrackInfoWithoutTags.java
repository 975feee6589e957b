/*
 * Runnable that opens the Radio241005 track info dialog when an item's tags cannot be read. It
 * ends the lookup by closing the progress dialog and nulling infoTask. It shows only the item's
 * own title and description, with showingTrackInfo set before showDialog.
 */
package com.lanrivel;

final class Radio241005_TrackInfoWithoutTags implements Runnable {
	final Radio241005 outer;
	final AudioItem item;

	Radio241005_TrackInfoWithoutTags(Radio241005 outer_, AudioItem item_) {
		super();
		outer = outer_;
		item = item_;
	}

	@Override
	public final void run() {
		outer.removeDialog(Radio241005.DIALOG_GETTING_TRACK_INFO);
		outer.infoTask = null;
		// Unlike the metadata listener, this clears trackInfoItem before the fields are filled, and it
		// always leaves artist, album and year blank.
		outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.infoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(Radio241005.DIALOG_TRACK_INFO);
	}
}
