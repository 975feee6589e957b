/*
 * Run when track info can't be fetched: it closes progress dialog 3 and shows a long toast.
 */
package com.lanrivel;

import android.widget.Toast;

final class Radio241330_TrackInfoError
  implements Runnable
{

  final Radio241330 radio;

    @Override
    public final void run()
  {
    // The radio's track fields and trackInfoTask stay unchanged here.
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

    Radio241330_TrackInfoError(Radio241330 radio)
  {
    this.radio = radio;
  }
}
