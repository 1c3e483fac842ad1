/*
 * Sets an animated vector drawable on an ImageView and keeps it looping by starting it again from
 * its end callback.
 */
package com.melvinia.beacon.internal.chat.extensions

import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

internal fun ImageView.applyLoopingAnimatedVectorDrawable(@DrawableRes avdResId: Int) {
    // If create returns null, the callback is never registered, the view gets a null drawable and
    // nothing starts.
    val animated = AnimatedVectorDrawableCompat.create(context, avdResId)

    // restart the animation whenever it ends so it keeps looping
    animated?.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
        override fun onAnimationEnd(drawable: Drawable?) {
            // The restart is posted to the view's message queue rather than called directly inside
            // the end callback.
            post { animated.start() }
        }
    })

    setImageDrawable(animated)
    animated?.start()
}
