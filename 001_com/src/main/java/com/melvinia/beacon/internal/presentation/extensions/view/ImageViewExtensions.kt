/*
 * Sets image content on an ImageView: animated vector drawables that can restart themselves,
 * Glide-loaded avatars, and tinted resource drawables. Start and stop work as a pair. Starting
 * with loop registers an end callback that restarts playback, and stopping clears the drawable's
 * callback and halts it.
 */
package com.melvinia.beacon.internal.presentation.extensions.view

import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.melvinia.beacon.ui.R

internal fun ImageView.startVectorDrawableAnimation(@DrawableRes resId: Int, loop: Boolean) {
    val drawable = AnimatedVectorDrawableCompat.create(context, resId)
    // If create returns null or loop is false, no callback is registered, and a null drawable
    // still clears the image.
    if (drawable != null && loop) {
        val startAnimation = StartAnimationReference(drawable)
        drawable.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable?) {
                // The restart is posted to the view's queue rather than run inside the end
                // callback.
                post(startAnimation)
            }
        })
    }
    setImageDrawable(drawable)
    drawable?.start()
}

internal fun ImageView.stopVectorDrawableAnimation(removeDrawable: Boolean) {
    (drawable as? AnimatedVectorDrawableCompat)?.apply {
        callback = null
        stop()
    }

    if (removeDrawable) {
        resetImage()
    }
}

internal fun ImageView.loadAvatarImage(imageUrl: String, target: DrawableImageViewTarget) {
    Glide.with(context)
        .load(imageUrl)
        .placeholder(R.color.hs_beacon_white)
        .dontAnimate()
        .apply(RequestOptions().centerCrop())
        .into(target)
}

internal fun ImageView.setTintedImageDrawable(@DrawableRes drawableRes: Int, tintColor: Int) {
    AppCompatResources.getDrawable(context, drawableRes)?.apply {
        tint(tintColor)
        setImageDrawable(this)
    }
}
