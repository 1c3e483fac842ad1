/*
 * Applies a ColorPalette's background and foreground colors to common widgets. Each function
 * writes colors straight onto its receiver and keeps no state, so calling it again restyles the
 * view. The palette background mostly fills surfaces and tints, while foreground colors text,
 * icons and indicators. Buttons get state lists, so disabled buttons fall back to fixed resource
 * colors instead of the palette.
 */
package com.melvinia.beacon.internal.presentation.extensions.view

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EdgeEffect
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.melvinia.beacon.internal.presentation.common.ColorPalette
import com.melvinia.beacon.ui.R

internal fun ProgressBar.applyBeaconColor(beaconColors: ColorPalette) {
    indeterminateTintList = ColorStateList.valueOf(beaconColors.background)
}

internal fun RecyclerView.applyBeaconColor(beaconColors: ColorPalette) {
    // Every overscroll edge effect the list creates, in any direction, takes the palette
    // background. The factory captures this palette, so a new palette needs another call.
    this.edgeEffectFactory = object : RecyclerView.EdgeEffectFactory() {
        override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect {
            val edgeEffect = EdgeEffect(view.context)
            edgeEffect.color = beaconColors.background
            return edgeEffect
        }
    }
}

internal fun View.applyBeaconColor(beaconColors: ColorPalette) {
    setBackgroundColor(beaconColors.background)
}

internal fun ViewGroup.applyBeaconColor(beaconColors: ColorPalette) {
    setBackgroundColor(beaconColors.background)
}

internal fun TextView.applyBeaconTextColor(beaconColors: ColorPalette) {
    setTextColor(beaconColors.foreground)
}

internal fun TextView.applyReducedAlphaBeaconTextColor(beaconColors: ColorPalette) {
    // Alpha 180 of 255 leaves the text about 70% opaque. Tab text below uses the same value for
    // unselected tabs.
    setTextColor(ColorUtils.setAlphaComponent(beaconColors.foreground, 180))
}

internal fun ImageView.applyBeaconColor(beaconColors: ColorPalette, tintDrawableBg:Boolean = false) {
    // With tintDrawableBg the icon takes the foreground color over a background drawable tinted
    // with the palette background, so the view must have a background drawable.
    if (tintDrawableBg) {
        ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(beaconColors.foreground))
        this.background.tint(beaconColors.background)
    } else {
        ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(beaconColors.background))
    }
}

internal fun Button.applyBeaconColor(beaconColors: ColorPalette) {
    // States and colors match by index: the first entry applies when enabled and the second, the
    // negated attribute, applies when disabled.
    val states = arrayOf(intArrayOf(android.R.attr.state_enabled), intArrayOf(-android.R.attr.state_enabled))
    val textColors = intArrayOf(
        beaconColors.foreground,
        ContextCompat.getColor(
            context,
            R.color.hs_beacon_button_disabled_text
        )
    )
    this.setTextColor(ColorStateList(states, textColors))

    val backgroundColors = intArrayOf(
        beaconColors.background,
        ContextCompat.getColor(
            context,
            R.color.hs_beacon_button_disabled_bg
        )
    )
    this.backgroundTintList = ColorStateList(states, backgroundColors)

    // Only MaterialButton exposes an icon tint, so plain Buttons keep their icon colors.
    if (this is MaterialButton) {
        iconTint = ColorStateList.valueOf(beaconColors.foreground)
    }
}

internal fun TabLayout.applyBeaconColor(beaconColors: ColorPalette) {
    setSelectedTabIndicatorColor(beaconColors.foreground)
    setBackgroundColor(beaconColors.background)
    // The first argument is the unselected text color (foreground at alpha 180), and the second is
    // the selected one.
    setTabTextColors(
        ColorUtils.setAlphaComponent(beaconColors.foreground, 180),
        beaconColors.foreground
    )
}
