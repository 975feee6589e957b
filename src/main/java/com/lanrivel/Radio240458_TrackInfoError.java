package com.lanrivel;

import android.widget.Toast;

final class Radio240458_TrackInfoError
  implements Runnable
{
  final Radio240458 radio;

  Radio240458_TrackInfoError(Radio240458 paramRadio240458)
  {
    this.radio = paramRadio240458;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3; a long toast reports the failure.
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
