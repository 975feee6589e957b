/*
 * Runnable that ends a failed track-info lookup on a Radio241004 screen by closing the progress
 * dialog and showing a long error toast.
 */
package com.lanrivel;

import android.widget.Toast;

final class Radio241004_TrackInfoError implements Runnable {
	final Radio241004 radio;

	Radio241004_TrackInfoError(Radio241004 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// dialog 3 shows progress
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
