/*
 * Wraps an animated vector drawable as a no-argument function, so View.post can run it to restart
 * playback.
 */
package com.melvinia.beacon.internal.presentation.extensions.view

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

internal class StartAnimationReference(
    private val compat: AnimatedVectorDrawableCompat
) : () -> Unit {
    override fun invoke() = startAnimation()

    fun startAnimation() = compat.start()
}
