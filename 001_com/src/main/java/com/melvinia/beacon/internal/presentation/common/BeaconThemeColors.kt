/*
 * Builds the color palette for beacon screens from one primary color: the configured display color
 * when the config is valid, else a bundled default. Every setPrimaryColor call recomputes the
 * status bar and toolbar text colors from it, so the three values stay in step.
 */
package com.melvinia.beacon.internal.presentation.common

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.presentation.extensions.ui.isLight
import com.melvinia.beacon.internal.presentation.extensions.parseColor
import com.melvinia.beacon.ui.R

internal class BeaconThemeColors(
  context: Context,
  datastore: BeaconDatastore
) : ColorPalette {

  private val darkTextColor: Int
  private val lightTextColor: Int
  /**
   * Zero only until init runs; setPrimaryColor is the one writer, through the private setters.
   */
  override var primaryColor: Int = 0
    private set
  override var toolbarTextColor: Int = 0
    private set
  override var statusBarColor: Int = 0
    private set

  init {
    darkTextColor = ContextCompat.getColor(context, R.color.hs_beacon_toolbar_text_dark)
    lightTextColor = ContextCompat.getColor(
      context,
      R.color.hs_beacon_toolbar_text_light
    )

    // Get the primary color.
    // Use the configured one when the config is valid, else the local default.

    val config = datastore.getConfigWithOverrides()

    if (config.isValid) {
      val colorFromServer = config.display.color
      setPrimaryColor(parseColor(colorFromServer))
    } else {
      val fallbackColor = ContextCompat.getColor(context, R.color.hs_beacon_default_color_primary)
      setPrimaryColor(fallbackColor)
    }
  }

  override fun setPrimaryColor(color: Int) {
    primaryColor = color
    statusBarColor = darkenColor(primaryColor)
    toolbarTextColor = textColorFor(primaryColor)
  }

  private fun textColorFor(color: Int): Int {
    // A primary color that isLight reports as light gets the dark text color, and any other gets
    // the light one.
    return if (color.isLight()) darkTextColor else lightTextColor
  }

  private fun darkenColor(color: Int): Int {
    // Subtracts 30 from each RGB channel, clamping at 0 and keeping alpha: red 20, green 100, blue
    // 200 becomes 0, 70, 170.
    val factor = 30

    var red = Color.red(color)
    var green = Color.green(color)
    var blue = Color.blue(color)
    val alpha = Color.alpha(color)

    red = if (red - factor < 0) 0 else red - factor
    green = if (green - factor < 0) 0 else green - factor
    blue = if (blue - factor < 0) 0 else blue - factor

    return Color.argb(alpha, red, green, blue)
  }
}
