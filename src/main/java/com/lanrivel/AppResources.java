/*
 * Exposes the ScrimInsetsFrameLayout styleable array under a nested holder class.
 */
package com.lanrivel;

final class AppResources {
    static final class StyleableResources {
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
