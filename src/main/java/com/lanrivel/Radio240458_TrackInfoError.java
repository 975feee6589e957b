/*
 * Runnable for a failed track-info lookup on Radio240458. Apart from closing the progress dialog
 * and showing the toast, it changes no activity state.
 */
package com.lanrivel;

import android.widget.Toast;

final class Radio240458_TrackInfoError
  implements Runnable
{
  final Radio240458 radio;

  Radio240458_TrackInfoError(Radio240458 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    // Closes the progress dialog; a long toast reports the failure.
    this.radio.removeDialog(Radio240458.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
