/*
 * Text view that always reports itself focused and passes on only focus gains, ignoring the loss
 * of view focus and of window focus.
 */
package com.lanrivel;

import android.graphics.Rect;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(final android.content.Context context)

    {
        super(context);
    }

    public ScrollingTextView(final android.content.Context context, final android.util.AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(final android.content.Context context, final android.util.AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Answering true at all times keeps focus-driven TextView behaviour, such as a marquee,
     * running while another view really holds focus.
     */
    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
        // prevent normal behavior when losing focus
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus) {
        // ignore losing window focus
        if (hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }
}
