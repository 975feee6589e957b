/*
 * Robolectric tests for the custom views. Each scrim-inset layout gets a red inset foreground and
 * fixed insets. It is then laid out at 200 by 300, drawn into a bitmap and sampled inside each
 * inset strip and in its centre. The scrolling text view is sent focus-loss callbacks and must
 * still report itself focused.
 */
package com.lanrivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Canvas really rasterize into the Bitmap, so getPixel returns the
 * drawn colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    @Test
    public void scrimLayoutsPaintOnlyTheInsetStrips() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
        // Rect(left 10, top 20, right 30, bottom 40) on a 200 by 300 layout gives strips x 0–9, y
        // 0–19, x 170–199 and y 260–299; each sample point below falls in one strip, and (100,150)
        // falls in none.
        Rect insets = new Rect(10, 20, 30, 40);
        ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(activity, attrs);
        // Insets are applied before measure and draw, so each layout already holds them when it
        // paints.
        frame.fitSystemWindows(insets);
        ScrimInsetsLinearLayout linear = new ScrimInsetsLinearLayout(activity, attrs);
        linear.fitSystemWindows(insets);
        ScrimInsetsRelativeLayout relative = new ScrimInsetsRelativeLayout(activity, attrs);
        relative.fitSystemWindows(insets);
        for (ViewGroup layout : new ViewGroup[] {frame, linear, relative}) {
            layout.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 200, 300);
            Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));
            String name = layout.getClass().getSimpleName();
            assertEquals(name + " top", Color.RED, bitmap.getPixel(100, 5));
            assertEquals(name + " bottom", Color.RED, bitmap.getPixel(100, 290));
            assertEquals(name + " left", Color.RED, bitmap.getPixel(5, 150));
            assertEquals(name + " right", Color.RED, bitmap.getPixel(190, 150));
            // Zero is fully transparent: the new bitmap starts cleared and nothing paints the
            // centre.
            assertEquals(name + " middle", 0, bitmap.getPixel(100, 150));
        }
    }

    @Test
    public void scrollingTextViewStaysFocused() {
        ScrollingTextView view = new ScrollingTextView(Robolectric.buildActivity(Activity.class).setup().get());
        // The callbacks are invoked directly with focus lost, so the assertion passes only if the
        // view keeps reporting focus after both.
        view.onFocusChanged(false, View.FOCUS_DOWN, null);
        view.onWindowFocusChanged(false);
        assertTrue(view.isFocused());
    }
}
