package com.melvinia.beacon.internal.presentation.extensions.views

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewPropertyAnimator
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.melvinia.beacon.ui.R

internal fun ImageView.startVectorDrawableAnimation(
    @DrawableRes drawableRes: Int,
    loop: Boolean
) {
    val avd = AnimatedVectorDrawableCompat.create(context, drawableRes)
    // Looping is done by restarting from the end callback. Posting the restart runs it after the
    // callback returns, not inside it.
    if (avd != null && loop) {
        avd.registerAnimationCallback(
            object : Animatable2Compat.AnimationCallback() {
                override fun onAnimationEnd(drawable: Drawable?) {
                    post(FunctionRunnable(AnimationStartFunction(avd)))
                }
            }
        )
    }
    // If the resource cannot be built, avd is null. The image is then cleared and nothing starts.
    setImageDrawable(avd)
    avd?.start()
}

internal fun ImageView.stopVectorDrawableAnimation(hideView: Boolean) {
    (drawable as? AnimatedVectorDrawableCompat)?.apply {
        callback = null
        // The loop's end callback would otherwise restart the animation that stop() ends.
        clearAnimationCallbacks()
        stop()
    }
    if (hideView) {
        hide()
    }
}

internal fun ImageView.loadAvatarImage(
    imageUrl: String,
    target: DrawableImageViewTarget
) {
    // Shows white until the image loads, skips Glide's fade-in, and crops to fill the view.
    Glide.with(context)
        .load(imageUrl)
        .placeholder(R.color.hs_beacon_white)
        .dontAnimate()
        .apply(RequestOptions().centerCrop())
        .into(target)
}

internal fun ImageView.setTintedImageDrawable(
    @DrawableRes drawableRes: Int,
    color: Int
) {
    val drawable = AppCompatResources.getDrawable(context, drawableRes)
    // A drawable that fails to load leaves the current image unchanged.
    if (drawable != null) {
        drawable.tint(color)
        setImageDrawable(drawable)
    }
}

/**
 * Fades a pressed button out, so the animation drawn in its place shows, or back in when released.
 * Returns the running animator, so it can be cancelled.
 */
internal fun View.animateButton(isPressed: Boolean): ViewPropertyAnimator =
    animate()
        .alpha(if (isPressed) 0.0f else 1.0f)
        .setStartDelay(0)
        .setDuration(resources.getInteger(android.R.integer.config_shortAnimTime).toLong())

/**
 * Brings a button faded by animateButton back to full opacity after delay milliseconds.
 */
internal fun View.restoreButton(delay: Long = 0): ViewPropertyAnimator =
    animate()
        .alpha(1.0f)
        .setStartDelay(delay)
        .setDuration(resources.getInteger(android.R.integer.config_shortAnimTime).toLong())
