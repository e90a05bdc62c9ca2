/*
 * Routes Glide's URL image loads through a Volley request queue taken from RequestManager, and
 * turns off manifest module parsing, so Glide configuration comes only from this annotated module.
 */
package com.weldaza.fma.imaging

import android.content.Context

import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.volley.VolleyUrlLoader
import com.bumptech.glide.load.model.GlideUrl

import app.api.request.RequestManager

import java.io.InputStream

/**
 *  Application wide Glide settings.
 */
@GlideModule(glideName = "ImageLoader")
class AppGlideModule : com.bumptech.glide.module.AppGlideModule() {

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        val requestManager = RequestManager.getInstance()
        // Replaces Glide's default GlideUrl loader, so image downloads share the Volley
        // plainQueue.
        registry.replace(GlideUrl::class.java, InputStream::class.java,
                  VolleyUrlLoader.Factory(requestManager.plainQueue))

    }

    /**
     * Returning false skips Glide's search of the manifest for older modules.
     */
    override fun isManifestParsingEnabled(): Boolean {
        return false
    }
}
