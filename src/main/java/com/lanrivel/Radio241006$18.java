package com.lanrivel;

import android.widget.Toast;

final class Radio241006$18
    implements Runnable
{

    final Radio241006 owner;

    Radio241006$18(Radio241006 radio241006)
    {
        owner = radio241006;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
