package com.weldaza.fma.util

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat

/**
 * Loads a vector drawable that has been tinted with the given color.
 * The receiver context is used to retrieve resources from.
 * @param tintColor - a color for the drawable to be tinted
 * @param drawableResId - an id of a drawable to load
 * @return a drawable tinted with the given color, or null if it was unable to be found
 */
fun Context.getTintedDrawable(@ColorInt tintColor: Int, @DrawableRes drawableResId: Int): Drawable? {
    // AppCompatResources also loads vector drawables on older API levels. If the resource can't be
    // loaded, tinting is skipped and null is returned.
    return AppCompatResources.getDrawable(this, drawableResId)?.apply {
        DrawableCompat.setTint(this, tintColor)
    }
}
