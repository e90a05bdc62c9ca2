package com.weldaza.fma.util;

import android.graphics.Color;

/**
 * Colour arithmetic.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /** The colour with its alpha set to the given fraction (0 transparent, 1 opaque). */
    public static int applyAlpha(int color, float alpha) {
        return Color.argb(Math.round(255 * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    /** The colour with each channel multiplied by factor: below 1 darkens, above 1 lightens. */
    public static int adjustColor(int color, float factor) {
        return Color.argb(Color.alpha(color),
                Math.min(255, Math.round(Color.red(color) * factor)),
                Math.min(255, Math.round(Color.green(color) * factor)),
                Math.min(255, Math.round(Color.blue(color) * factor)));
    }
}
