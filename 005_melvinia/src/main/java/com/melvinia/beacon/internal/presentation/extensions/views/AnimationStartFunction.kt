/*
 * Zero-argument function that starts the given animated vector drawable when invoked.
 */
package com.melvinia.beacon.internal.presentation.extensions.views

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

internal class AnimationStartFunction(val compat: AnimatedVectorDrawableCompat)
    : () -> Unit {
    override fun invoke() {
        compat.start()
    }
}
