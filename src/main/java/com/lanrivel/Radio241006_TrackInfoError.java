/*
 * Runnable that ends a failed Radio241006 track-info lookup by removing progress dialog 3 and
 * showing a long unable_to_get_track_info toast.
 */
package com.lanrivel;

import android.widget.Toast;

final class Radio241006_TrackInfoError
    implements Runnable
{

    final Radio241006 owner;

    Radio241006_TrackInfoError(Radio241006 radio241006)
    {
        owner = radio241006;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
