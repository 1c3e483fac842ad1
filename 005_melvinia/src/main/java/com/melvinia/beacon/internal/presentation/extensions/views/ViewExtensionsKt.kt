/*
 * View helpers for unit conversion, color brightness, visibility, animated fades and crossfades,
 * keyboard control, throttled clicks and margins. The visibility helpers set visibility and alpha
 * together, so the fade animations can leave a view fully shown or hidden when they end or are
 * cancelled. Conversions use the system display density rather than a view's context.
 */
package com.melvinia.beacon.internal.presentation.extensions.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.inputmethod.InputMethodManager
import com.google.android.material.snackbar.Snackbar
import com.melvinia.beacon.internal.presentation.common.Throttler

/**
 * The result is truncated: at density 2.75, 10 dp gives 27.5, which becomes 27 px.
 */
internal fun Int.dpToPx(): Int {
    val scale = Resources.getSystem().displayMetrics.density
    return (this * scale).toInt()
}

/**
 * Also truncates, so a round trip can lose a unit: 27 px at density 2.75 is 9.8, which becomes 9
 * dp.
 */
internal fun Int.pxToDp(): Int {
    val scale = Resources.getSystem().displayMetrics.density
    return (this / scale).toInt()
}

// Weighted perceived brightness of the color, compared against a fixed threshold
internal fun Int.isLightColor(): Boolean {
    val red = Color.red(this)
    val green = Color.green(this)
    val blue = Color.blue(this)
    // Example: white (255, 255, 255) gives 255 × 790 / 1000 = 201.45, rounded to 201, so it counts
    // as light; black gives 0.
    val brightness = Math.rint(((red * 219) + (green * 522) + (blue * 49)) / 1000.toDouble())
    return brightness >= 138
}

internal fun View.showOrHide(show: Boolean) {
    if (show) {
        show()
    } else {
        hide()
    }
}

internal fun View.show() {
    visibility = View.VISIBLE
    // Resetting alpha ensures that a view left transparent by a fade becomes visible again.
    makeOpaque()
}

internal fun View.makeOpaque() {
    alpha = 1.0f
}

internal fun View.makeInvisible() {
    visibility = View.INVISIBLE
}

internal fun View.hide() {
    visibility = View.GONE
}

internal fun View.fadeIn(
    visible: Boolean = true,
    duration: Long? = null,
    startDelay: Long = 0,
    translationY: Float = 0.0f
) {
    if (visible) {
        val durationTime =
            duration ?: resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
        // The view starts fully transparent, so the animation always runs from 0 to 1.
        alpha = 0.0f
        visibility = View.VISIBLE

        if (translationY != 0.0f) {
            // The view is moved down by translationY and then animated back by the same amount, so
            // it slides into its original place; for example, 20 px gives y + 20, then −20.
            y += translationY
        }

        animate()
            .alpha(1.0f)
            .setStartDelay(startDelay)
            .translationYBy(-translationY)
            .setDuration(durationTime)
            .setListener(null)
            .setListener(object : AnimatorListenerAdapter() {
                // show() on cancel or end leaves the view visible and opaque even if the fade is
                // interrupted.
                override fun onAnimationCancel(animator: Animator) = show()
                override fun onAnimationEnd(animation: Animator) = show()
            })
    } else {
        // Hiding here is immediate, with no animation.
        hide()
    }
}

internal fun View.fadeOut(
    duration: Long? = null,
    startDelay: Long = 0,
    invisibleAfter: Boolean = false,
    onEnd: (() -> Unit)? = null
): ViewPropertyAnimator? {
    val durationTime =
        duration ?: resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

    // A view that is already GONE is not animated, and onEnd is not called; callers get null.
    if (visibility == View.GONE) {
        return null
    } else {
        alpha = 1.0f

        fun finish() {
            // onEnd runs before the visibility change, whether the fade ends or is cancelled.
            onEnd?.invoke()

            if (invisibleAfter) {
                makeInvisible()
            } else {
                hide()
            }
        }

        return this
            .animate()
            .setStartDelay(startDelay)
            .alpha(0.0f)
            .setDuration(durationTime)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationCancel(animator: Animator) = finish()
                override fun onAnimationEnd(animation: Animator) = finish()
            })
    }
}

/**
 * Fades this view in while fading hiding out, with the same duration and delay; only hiding gets
 * an end listener.
 */
internal fun View.crossfade(hiding: View, invisibleAfter: Boolean, startDelay: Long) {
    val durationTime = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
    alpha = 0.0f
    visibility = View.VISIBLE
    animate()
        .alpha(1.0f)
        .setStartDelay(startDelay)
        .setDuration(durationTime)
        .setListener(null)

    fun finish() {
        if (invisibleAfter) {
            hiding.makeInvisible()
        } else {
            hiding.hide()
        }
    }

    hiding.animate()
        .alpha(0.0f)
        .setStartDelay(startDelay)
        .setDuration(durationTime)
        .setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationCancel(animator: Animator) = finish()
            override fun onAnimationEnd(animation: Animator) = finish()
        })
}

internal fun View.snack(message: String, duration: Int = Snackbar.LENGTH_LONG) =
    Snackbar.make(this, message, duration).show()

internal fun View.showKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

internal fun View.hideKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // The view's window token identifies which window's keyboard to close; flag 0 requests no
    // extra behavior.
    imm.hideSoftInputFromWindow(windowToken, 0)
}

internal fun View.throttledClick(intervalMillis: Long = 1000, action: (View) -> Unit) {
    // Each call creates a new Throttler, so throttling applies only to this listener; the default
    // interval is 1000 ms.
    setOnClickListener(ThrottledClickAction(this, action, Throttler(intervalMillis)))
}

/**
 * Takes a click listener off a recycled row's view; setOnClickListener(null) alone would leave
 * the view clickable.
 */
internal fun View.removeClickListener() {
    setOnClickListener(null)
    isClickable = false
}

/**
 * Sets the given margins in dp, converted to px. Null arguments keep the current margin, and views
 * whose layout params lack margins are left unchanged.
 */
internal fun View.margin(
    dpLeft: Int? = null,
    dpTop: Int? = null,
    dpRight: Int? = null,
    dpBottom: Int? = null
) {
    (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
        dpLeft?.let { left -> it.leftMargin = left.dpToPx() }
        dpTop?.let { top -> it.topMargin = top.dpToPx() }
        dpRight?.let { right -> it.rightMargin = right.dpToPx() }
        dpBottom?.let { bottom -> it.bottomMargin = bottom.dpToPx() }
    }
}
