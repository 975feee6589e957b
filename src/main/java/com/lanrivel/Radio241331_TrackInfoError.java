/*
 * Runnable for a failed track-info lookup: it closes progress dialog 3 with removeDialog and shows
 * a long toast. No radio field is changed.
 */
package com.lanrivel;

import android.widget.Toast;

final class Radio241331_TrackInfoError implements Runnable {

	final Radio241331 radio;

	Radio241331_TrackInfoError(Radio241331 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed before the toast, so it does not stay open after the failure.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();							
	}

}
