package com.weldaza.fma.imaging

import android.content.Context
import android.graphics.drawable.LayerDrawable

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.bumptech.glide.annotation.GlideExtension
import com.bumptech.glide.annotation.GlideOption
import com.bumptech.glide.request.BaseRequestOptions
import com.weldaza.mightypilates.R

/**
 * Helpers used to configure image glide options.
 */
@GlideExtension
object CircleCropOptions {

    /**
     * Configures [BaseRequestOptions] to crop resources using a border and circle.
     * @param options [BaseRequestOptions] used to configure the image.
     * @param context    [Context] which contains resources used to configure the image.
     * @param borderRes  [ColorRes] used to configure the image border color.
     * @return [BaseRequestOptions] chained instance used to configure the image.
     */
    @JvmStatic
    fun applyCircleCrop(options: BaseRequestOptions<*>, context: Context,
                        @ColorRes borderRes: Int): BaseRequestOptions<*> {
        val borderColor = ContextCompat.getColor(context, borderRes)
        // The dimension is resolved to pixels for the current display density.
        val borderWidth = context.resources.getDimension(R.dimen.photo_border_width)
        return options.transform(CircleCropTransformation(borderWidth, borderColor))
    }

    /**
     * Configures [BaseRequestOptions] to crop resources using a:
     * * border
     * * circle
     * * tint
     * * placeholder
     * @param options [BaseRequestOptions] used to configure the image.
     * @param context    [Context] which contains resources used to configure the image.
     * @param tintRes    [ColorRes] used to tint the image.
     * @return [BaseRequestOptions] chained instance used to configure the image.
     */
    @GlideOption
    @JvmStatic
    fun placeholder(options: BaseRequestOptions<*>, context: Context,
                                       @ColorRes tintRes: Int): BaseRequestOptions<*> {
        // mutate() keeps the tint from changing the shared state of other drawables loaded from
        // this resource. The cast throws if the drawable is missing or is not a LayerDrawable.
        val silhouette = ContextCompat.getDrawable(context, R.drawable.profile_silhouette)?.mutate() as LayerDrawable
        val circleDrawable = silhouette.findDrawableByLayerId(R.id.background)
        // The tint color is also the border color, so the border matches the placeholder
        // background.
        val borderColor = ContextCompat.getColor(context, tintRes)
        val borderWidth = context.resources.getDimension(R.dimen.photo_border_width)
        DrawableCompat.setTint(circleDrawable, borderColor)
        return options.transform(CircleCropTransformation(borderWidth, borderColor))
                .placeholder(silhouette)
    }
}
