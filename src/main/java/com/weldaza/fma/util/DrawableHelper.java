package com.weldaza.fma.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Loads drawables tinted with a colour resource. Each drawable is mutated first, so the tint stays
 * with the one instance.
 */
public class DrawableHelper {

    /** The drawable tinted with the colour; null when the drawable can't be found. */
    @Nullable
    public Drawable getTintedDrawable(Context context, @DrawableRes int drawableRes, @ColorRes int colorRes) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableRes);
        if (drawable == null) {
            return null;
        }
        drawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, colorRes));
        return drawable;
    }
}
