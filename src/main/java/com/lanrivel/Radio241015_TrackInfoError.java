/*
 * Leaves trackInfoTask and every track field of the radio untouched, unlike the two classes here
 * that open the track dialog.
 */
package com.lanrivel;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports by a long toast that track info is unavailable.
 */
final class Radio241015_TrackInfoError implements Runnable {
	final /* package */ Radio241015 radio;
	Radio241015_TrackInfoError(Radio241015 radio) {
		this.radio = radio;
	}
	@Override
	public final void run() {
		// removeDialog rather than dismissDialog, so a later showDialog builds the progress dialog
		// anew.
		radio.removeDialog(Radio241015.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
