package com.lanrivel;

import android.content.Context;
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
		radio.removeDialog(3);
	
		// The activity itself serves as the toast context.
		final Context appContext = radio;
		Toast toast = Toast.makeText(appContext, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
