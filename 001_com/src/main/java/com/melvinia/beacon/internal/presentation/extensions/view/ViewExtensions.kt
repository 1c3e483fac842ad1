/*
 * Small View helpers: dp/px conversion, a brightness test for colors, visibility shortcuts, alpha
 * fades, snackbars, the soft keyboard, throttled clicks and margins. The fade helpers set the
 * starting alpha and visibility themselves. They finish through listeners that run on both end and
 * cancel, so an interrupted fade still leaves the view in its final visibility. show() always
 * resets alpha to 1, which undoes a view left transparent by a fade.
 */
package com.melvinia.beacon.internal.presentation.extensions.view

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
import com.melvinia.beacon.internal.presentation.common.ClickThrottle

fun dpToPx(dp: Int): Int {
  // The density comes from the system display metrics rather than the view's context. For example,
  // at 2.75, 10 dp gives 27.5, which truncates to 27.
  val density = Resources.getSystem().displayMetrics.density
  return (dp * density).toInt()
}

fun pxToDp(px: Int): Int {
  val density = Resources.getSystem().displayMetrics.density
  // With the same density, 27 px gives 9.8, which truncates to 9, so a round trip can lose a unit.
  return (px / density).toInt()
}

// True when the weighted brightness is below the threshold
fun isDarkColor(color: Int): Boolean {
  // The weights sum to 1000, so white (255 per channel) gives 255 and black gives 0.
  val red = 299 * Color.red(color)
  val green = 587 * Color.green(color)
  val blue = 114 * Color.blue(color)
  // Pure red gives 76245 / 1000 = 76.245, which rounds to 76 (dark). A grey of 138 per channel
  // gives exactly 138, which is not dark.
  val brightness = Math.rint((red + green + blue) / 1000.0).toInt()
  val thresh = 138
  return brightness < thresh
}

fun View.show(isVisible: Boolean) {
  // Hiding uses GONE, not INVISIBLE.
  if (isVisible) show() else hide()
}

fun View.show() {
  visibility = View.VISIBLE
  opaque()
}

fun View.opaque() {
  alpha = 1.0f
}

fun View.invisible() {
  visibility = View.INVISIBLE
}

fun View.hide() {
  visibility = View.GONE
}

fun View.fadeIn(
  show: Boolean = true,
  duration: Long? = null,
  startDelay: Long = 0,
  yOffset: Float = 0f
) {
  if (show) {
    // A null duration falls back to the platform's short animation time.
    val duration = duration ?: context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
    alpha = 0f
    visibility = View.VISIBLE

    if (yOffset != 0f) {
      // The view is moved down by yOffset and then animated back up by the same amount. For
      // example, with 20 it starts 20 px low and ends in place.
      y += yOffset
    }

    animate()
      .alpha(1f)
      .setStartDelay(startDelay)
      .translationYBy(-yOffset)
      .setDuration(duration)
      .setListener(null)
      .setListener(object : AnimatorListenerAdapter() {

        // Cancel and end both call show(), which forces alpha to 1 so an interrupted fade never
        // leaves the view partly transparent.
        override fun onAnimationCancel(animation: Animator?) {
          this@fadeIn.show()
        }

        override fun onAnimationEnd(animation: Animator) {
          this@fadeIn.show()
        }
      })
  } else {
    // With show false, the view is hidden at once with no animation.
    hide()
  }
}

fun View.fadeOut(
  duration: Long? = null,
  startDelay: Long = 0,
  invisible: Boolean = false,
  onAnimationEnd: (() -> Unit)? = null
): ViewPropertyAnimator? {
  val duration = duration ?: context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
  // A GONE view is not animated, null is returned, and onAnimationEnd is never called.
  if (visibility == View.GONE) return null
  // Starting from full opacity makes every fade run the same 1-to-0 range.
  alpha = 1f

  // The callback runs before the visibility changes.
  val onEnd = {
    onAnimationEnd?.invoke()
    if (invisible) {
      this@fadeOut.invisible()
    } else {
      hide()
    }
  }

  // Callers may cancel the returned animator; onEnd still runs.
  return animate()
    .setStartDelay(startDelay)
    .alpha(0f)
    .setDuration(duration)
    .setListener(object : AnimatorListenerAdapter() {

      override fun onAnimationCancel(animation: Animator?) {
        onEnd()
      }

      override fun onAnimationEnd(animation: Animator) {
        onEnd()
      }
    })
}

fun View.crossfade(
  hiding: View,
  invisible: Boolean,
  startDelay: Long
) {
  val duration = context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

  alpha = 0f
  visibility = View.VISIBLE

  // Clearing the listener stops one left over from an earlier fadeOut from hiding this view when
  // its fade-in ends.
  animate()
    .alpha(1f)
    .setStartDelay(startDelay)
    .setDuration(duration)
    .setListener(null)

  val onEnd = {
    if (invisible) {
      hiding.invisible()
    } else {
      hiding.hide()
    }
  }

  // The hidden view keeps alpha 0 after this, which a later show() resets.
  hiding.animate()
    .alpha(0f)
    .setStartDelay(startDelay)
    .setDuration(duration)
    .setListener(object : AnimatorListenerAdapter() {

      override fun onAnimationCancel(animation: Animator?) {
        onEnd()
      }

      override fun onAnimationEnd(animation: Animator) {
        onEnd()
      }
    })
}

fun View.snack(message: String, length: Int = Snackbar.LENGTH_LONG) {
  Snackbar.make(this, message, length).show()
}

fun View.showKeyboard() {
  val manager: InputMethodManager =
    this.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
  manager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

fun View.hideKeyboard() {
  val manager: InputMethodManager =
    this.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
  // The view's window token identifies the window whose keyboard is closed.
  manager.hideSoftInputFromWindow(this.windowToken, 0)
}

/**
 * Prevent spamming the user by blocking listener execution
 *
 * @param throttleDelay minimum time before the next click is accepted
 * @param action listener action
 */
fun View.throttledClick(throttleDelay: Long = 1000L, action: (view: View) -> Unit) {
  // Each call makes a new throttle, so calling again replaces both the listener and its throttle
  // state.
  val throttle = ClickThrottle(throttleDelay)
  setOnClickListener(ThrottledClickListener(this, throttle, action))
}

fun View.margin(
  left: Int? = null,
  top: Int? = null,
  right: Int? = null,
  bottom: Int? = null
) {
  // Layout params of any other type leave the margins unchanged.
  if (layoutParams is ViewGroup.MarginLayoutParams) {
    val params = layoutParams as ViewGroup.MarginLayoutParams
    // Arguments are in dp; a null argument keeps that margin. Only the params' fields change, and
    // no layout pass is requested here.
    left?.let { params.leftMargin = dpToPx(it) }
    top?.let { params.topMargin = dpToPx(it) }
    right?.let { params.rightMargin = dpToPx(it) }
    bottom?.let { params.bottomMargin = dpToPx(it) }
  }
}
