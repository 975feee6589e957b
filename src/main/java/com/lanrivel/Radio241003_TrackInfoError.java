/*
 * Runnable for a failed track-info lookup on Radio241003. Apart from closing dialog 3 and showing
 * the toast, it changes no activity state.
 */
package com.lanrivel;

import android.widget.Toast;

final class Radio241003_TrackInfoError
  implements Runnable
{
  final Radio241003 radio;

  Radio241003_TrackInfoError(Radio241003 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3; a long toast reports the failure.
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
