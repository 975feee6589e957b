/*
 * Metadata callback for one Radio241005 AudioItem. It closes the progress dialog and clears
 * infoTask and trackInfoItem. It then copies the item's title and description, plus the
 * TrackInfo's artist, album and year, into the activity's shared fields and opens
 * DIALOG_TRACK_INFO.
 */
package com.lanrivel;

final class Radio241005_TrackInfoListener implements MetadataListener {
	final Radio241005 outer;
	final AudioItem item;

	Radio241005_TrackInfoListener(Radio241005 outer_, AudioItem item_) {
		super();
		outer = outer_;
		item = item_;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(Radio241005.DIALOG_GETTING_TRACK_INFO);
		outer.infoTask = null;
		outer.trackInfoTitle = item.title;
		// Without metadata the artist, album and year are blank strings, not null, before the
		// fields are prepared.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast field is always cleared here.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Scroll offset reset to 0 so the dialog opens at its top, not where the previous one was
		// left.
		outer.infoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.trackInfoItem = null;
		outer.showDialog(Radio241005.DIALOG_TRACK_INFO);
	}
}
