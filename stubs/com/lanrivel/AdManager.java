package com.lanrivel;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for an ad network, which this build does not have: it loads no ads and leaves the
 * screens' content-ad layout empty.
 */
final class AdManager
{
    private AdManager()
    {
    }

    public static void loadContentAd(Activity activity, LinearLayout container)
    {
    }

    public static void refresh()
    {
    }
}
