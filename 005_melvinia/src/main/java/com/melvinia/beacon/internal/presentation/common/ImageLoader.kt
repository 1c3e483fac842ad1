/*
 * Loads images and GIFs into one ImageView through Glide, fitting them centered in the view and
 * letting Glide pick disk caching. The Uri overloads only report success. The String overloads
 * skip Glide for blank urls, report failure through onBlankUrl, and key the cache by the url
 * without its query. The companion fetches a circle-cropped Bitmap synchronously.
 */
package com.melvinia.beacon.internal.presentation.common

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import timber.log.Timber

internal class ImageLoader(private val imageView: ImageView) {

    /**
     * Shared by every request from this loader; fitCenter scales the image to fit inside the view
     * while keeping its aspect ratio.
     */
    private val requestOptions = RequestOptions()
        .fitCenter()
        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))

    fun load(
        uri: Uri,
        onSuccess: () -> Unit
    ) {
        Glide.with(imageView.context)
            .load(uri)
            .apply(requestOptions)
            .listener(
                ImageLoadListener(onSuccess = onSuccess)
            )
            .into(imageView)
    }

    fun loadGif(
        uri: Uri,
        onSuccess: () -> Unit
    ) {
        Glide.with(imageView.context)
            .asGif()
            .load(uri)
            .apply(requestOptions)
            .listener(
                ImageLoadListener(onSuccess = onSuccess)
            )
            .into(imageView)
    }

    fun load(
        url: String,
        onSuccess: () -> Unit,
        onBlankUrl: (() -> Unit)? = null,
        onCreated: (() -> Unit)? = null
    ) {
        // onBlankUrl is also the failure callback, so it runs for a blank url or if the load
        // fails.
        if (url.isBlank()) {
            onBlankUrl?.invoke()
            return
        }
        // QueryStrippedGlideUrl makes a.png?t=1 and a.png?t=2 share one cache entry; onCreated has
        // already run when the listener is built, before Glide starts the request.
        Glide.with(imageView.context)
            .load(QueryStrippedGlideUrl(url))
            .apply(requestOptions)
            .listener(
                ImageLoadListener(
                    onSuccess = onSuccess,
                    onFailure = onBlankUrl,
                    onCreated = onCreated
                )
            )
            .into(imageView)
    }

    fun loadGif(
        url: String,
        onSuccess: () -> Unit,
        onBlankUrl: (() -> Unit)? = null,
        onCreated: (() -> Unit)? = null
    ) {
        // Same blank-url and failure handling as load(String), but decodes an animated GIF.
        if (url.isBlank()) {
            onBlankUrl?.invoke()
            return
        }
        Glide.with(imageView.context)
            .asGif()
            .load(QueryStrippedGlideUrl(url))
            .apply(requestOptions)
            .listener(
                ImageLoadListener(
                    onSuccess = onSuccess,
                    onFailure = onBlankUrl,
                    onCreated = onCreated
                )
            )
            .into(imageView)
    }

    companion object {
        /**
         * submit().get() blocks the caller until Glide finishes and Glide rejects it on the main
         * thread; the plain url is loaded, so its cache key keeps the query.
         */
        fun loadCircleBitmap(
            context: Context,
            url: String
        ): Bitmap? =
            if (url.isBlank()) {
                null
            } else {
                try {
                    Glide.with(context)
                        .asBitmap()
                        .load(url)
                        .circleCrop()
                        .submit()
                        .get()
                } catch (throwable: Throwable) {
                    // Catching Throwable turns every failure, including interruption, into a
                    // logged null.
                    Timber.e(throwable, "Error downloading image with url: $url")
                    null
                }
            }
    }
}
