/*
 * Glide RequestListener that forwards load results to plain callbacks: onCreated runs once at
 * construction, onFailure on a failed load and onSuccess when the resource is ready.
 */
package com.melvinia.beacon.internal.presentation.common

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class ImageLoadListener<T>(
    private val onSuccess: () -> Unit,
    private val onFailure: (() -> Unit)? = null,
    onCreated: (() -> Unit)? = null
) : RequestListener<T> {

    init {
        onCreated?.invoke()
    }

    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<T>?, isFirstResource: Boolean): Boolean {
        onFailure?.invoke()
        // Returning false lets Glide still apply its error handling to the target.
        return false
    }

    override fun onResourceReady(
        resource: T?,
        model: Any?,
        target: Target<T>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        onSuccess()
        // Returning false lets Glide still put the resource into the target.
        return false
    }
}
