/*
 * Used in three steps: getThemeResId finds the overlay style a theme attribute points at,
 * getThemedContext wraps a context in it, and getTextColor or getAccentColor then read one colour
 * from that wrapped theme.
 */
package com.lanrivel;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours from a theme overlay named by a theme attribute. */
final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /** The style the theme attribute names, or 0 when it is unset. */
    static int getThemeResId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute pointing at a style yields that style's
        // id.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return(0);
        }
        return(value.resourceId);
    }

    static Context getThemedContext(Context context, int themeResId)
    {
        return(new ContextThemeWrapper(context, themeResId));
    }

    /** The themed primary text colour: the toolbar theme's foreground. */
    static int getTextColor(Context themed)
    {
        // The constant is only returned when textColorPrimary resolves to no colour.
        return(getColor(themed, android.R.attr.textColorPrimary, 0xdfffffff));
    }

    static int getAccentColor(Context themed, int fallback)
    {
        return(getColor(themed, R.attr.colorAccent, fallback));
    }

    private static int getColor(Context themed, int attr, int fallback)
    {
        // One attribute is asked for, so the colour sits at index 0. If the attribute is unset,
        // getColor returns the fallback.
        TypedArray a = themed.obtainStyledAttributes(new int[] { attr });
        try {
            return(a.getColor(0, fallback));
        } finally {
            // TypedArrays come from a shared pool, so the array is recycled even when getColor
            // throws.
            a.recycle();
        }
    }
}
