package com.lanrivel;

import android.widget.Toast;

final class Radio241330$18
  implements Runnable
{

  final Radio241330 radio;

    @Override
    public final void run()
  {
    radio.removeDialog(3);
    // A duration of 1 equals Toast.LENGTH_LONG; dialog 3 is removed first.
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }

    Radio241330$18(Radio241330 radio1)
  {
    radio = radio1;
  }
}
