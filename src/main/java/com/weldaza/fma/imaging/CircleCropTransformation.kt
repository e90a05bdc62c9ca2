/*
 * Turns a bitmap into a circle with a coloured ring around it. Glide's circleCrop first cuts the
 * circular image, then cropToCircle copies it onto a larger canvas and strokes the ring in the
 * added margin. equals, hashCode and updateDiskCacheKey identify the transformation so Glide can
 * match cached results.
 */
package com.weldaza.fma.imaging

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint

import androidx.annotation.ColorInt

import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import com.bumptech.glide.util.Util

import java.nio.ByteBuffer
import java.security.MessageDigest

class CircleCropTransformation(private val borderWidth: Float,
                               @param:ColorInt private val borderColor: Int) : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val bitmap = TransformationUtils.circleCrop(pool, toTransform, outWidth, outHeight)
        return cropToCircle(bitmap, borderWidth, borderColor)
    }

    override fun equals(other: Any?): Boolean {
        return if (other is CircleCropTransformation) {
            other.borderWidth == borderWidth && other.borderColor == borderColor
        } else false
    }


    /**
     * borderWidth is not hashed, so transformations differing only in width share a hash but still
     * compare unequal.
     */
    override fun hashCode(): Int {
        return Util.hashCode(
                ID.hashCode(), Util.hashCode(
                borderColor
        )
        )
    }

    /**
     * The key is the ID bytes, then the 4 bytes of the width float, then the 4 bytes of the colour
     * int; changing any of them yields a different disk cache entry.
     */
    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(idBytes)

        val lengthBytes = ByteBuffer.allocate(4).putFloat(borderWidth).array()
        val colorBytes = ByteBuffer.allocate(4).putInt(borderColor).array()

        messageDigest.update(lengthBytes)
        messageDigest.update(colorBytes)
    }

    // Draws the bitmap onto a larger canvas and strokes a circular border around it
    private fun cropToCircle(bitmap: Bitmap, strokeWidth: Float, @ColorInt strokeColor: Int): Bitmap {
        // Only the width is read, since circleCrop returns a square; for example, a width of 100
        // with stroke 4 gives 108.
        val size = (bitmap.width + 2 * strokeWidth).toInt()
        val dstBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(dstBitmap)
        canvas.drawBitmap(bitmap, strokeWidth, strokeWidth, null)

        val paint = Paint()
        paint.color = strokeColor
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth
        paint.isAntiAlias = true
        // For a size of 108 and stroke 4, the centre is 54 and the radius is 52, so the stroke
        // covers 50 to 54 and sits just outside the image circle drawn at offset 4.
        canvas.drawCircle(
                (canvas.width / 2).toFloat(),
                (canvas.width / 2).toFloat(),
                (canvas.width / 2).toFloat() - strokeWidth / 2,
                paint
        )

        // The circle-cropped input is no longer needed once it has been copied into dstBitmap.
        bitmap.recycle()

        return dstBitmap
    }

    companion object {

        private const val ID = "com.bumptech.glide.load.resource.bitmap.CircleCropBorder.1"
        private val idBytes = ID.toByteArray(Key.CHARSET)
    }
}
