/*
 * View helpers that tint a button's background through ViewCompat and convert density-independent
 * pixels to whole pixels using the device's display metrics.
 */
package com.weldaza.fma.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.View;

import androidx.core.view.ViewCompat;

/**
 * View helpers.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /** Tints a button's background with the colour. */
    public static void setButtonColor(View button, int color) {
        ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(color));
    }

    public static int dpToPx(Context context, int dp) {
        // applyDimension scales dp by the screen density, and Math.round picks the nearest pixel,
        // so 10 dp at density 1.5 gives 15 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
