/*
 * Reads the display metrics once, at construction. halfWidth uses integer division, so a width of
 * 1081 pixels gives 540.
 */
package com.ralvovio.framework.helpers;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The display size in pixels.
 */
public class ScreenHelper {
    private final DisplayMetrics metrics;

    public ScreenHelper(Context context) {
        metrics = context.getResources().getDisplayMetrics();
    }

    public int width() {
        return metrics.widthPixels;
    }

    public int height() {
        return metrics.heightPixels;
    }

    public int halfWidth() {
        return metrics.widthPixels / 2;
    }
}
