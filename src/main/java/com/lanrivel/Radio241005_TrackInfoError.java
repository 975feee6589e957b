/*
 * Runnable that reports a failed track-info lookup on Radio241005. It ends only the progress
 * dialog and leaves the shared track info fields as they were.
 */
package com.lanrivel;

import android.widget.Toast;

final class Radio241005_TrackInfoError implements Runnable {
	final Radio241005 outer;

	Radio241005_TrackInfoError(Radio241005 outer_) {
		super();
		outer = outer_;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast instead of any track details.
		outer.removeDialog(Radio241005.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(
				outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
