/*
 * Runnable for a failed track-info lookup. It closes progress dialog 3 and shows a long toast, and
 * changes no radio field.
 */
package com.lanrivel;

import android.widget.Toast;

final class Radio241332_TrackInfoError implements Runnable
{
	final Radio241332 radio;
	
	Radio241332_TrackInfoError(Radio241332 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
