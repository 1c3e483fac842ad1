/*
 * Glide request listener that turns load outcomes into plain callbacks: onSuccess when a resource
 * is ready, and the optional onFailure when loading fails.
 */
package com.melvinia.beacon.internal.presentation.common

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class ImageLoadCallback<T>(
  private val onSuccess: () -> Unit,
  private val onFailure: (() -> Unit)? = null,
  onCreated: (() -> Unit)? = null
) : RequestListener<T> {

  /**
   * onCreated fires once, as soon as the listener is constructed, before Glide can report any
   * outcome.
   */
  init {
    onCreated?.invoke()
  }

  override fun onLoadFailed(
    e: GlideException?,
    model: Any?,
    target: Target<T>?,
    isFirstResource: Boolean
  ): Boolean {
    onFailure?.invoke()
    // Return false, allow the target to receive it
    return false
  }

  override fun onResourceReady(
    resource: T,
    model: Any?,
    target: Target<T>?,
    dataSource: DataSource?,
    isFirstResource: Boolean
  ): Boolean {
    onSuccess.invoke()
    // Return false, allow the target to receive it
    return false
  }
}
