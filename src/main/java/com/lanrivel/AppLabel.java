/*
 * Looks up the app label's resource id and turns an id into label text.
 */
package com.lanrivel;

import android.content.Context;

/** The app's label. */
final class AppLabel
{
    private AppLabel()
    {
    }

    /** The string resource id of the app's label. */
    static int resolve(Context context)
    {
        return(context.getApplicationInfo().labelRes);
    }

    static String getLabel(Context context, int id)
    {
        // labelRes is 0 for a literal manifest label; the package manager then supplies the text.
        if (id > 0) {
            return(context.getString(id));
        }
        return(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString());
    }
}
