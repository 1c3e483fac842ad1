/*
 * Colours views from a PageState. The pageSize value goes to backgrounds, progress tint,
 * overscroll glow, button backgrounds and plain image tint. The page value goes to text, the tab
 * indicator, MaterialButton icons and images drawn over a tinted background.
 */
package com.melvinia.beacon.internal.presentation.extensions.views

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
import com.melvinia.beacon.internal.presentation.common.PageState
import com.melvinia.beacon.ui.R

internal fun ProgressBar.applyBeaconColor(beaconColors: PageState) {
    indeterminateTintList = ColorStateList.valueOf(beaconColors.pageSize)
}

internal fun RecyclerView.applyBeaconColor(beaconColors: PageState) {
    // RecyclerView asks the factory for an edge effect per direction, so every overscroll glow
    // gets the colour.
    edgeEffectFactory = object : RecyclerView.EdgeEffectFactory() {
        override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect {
            return EdgeEffect(view.context).apply {
                color = beaconColors.pageSize
            }
        }
    }
}

internal fun View.applyBeaconColor(beaconColors: PageState) {
    setBackgroundColor(beaconColors.pageSize)
}

internal fun ViewGroup.applyBeaconColor(beaconColors: PageState) {
    setBackgroundColor(beaconColors.pageSize)
}

internal fun TextView.applyBeaconTextColor(beaconColors: PageState) {
    setTextColor(beaconColors.page)
}

internal fun TextView.applyReducedAlphaBeaconTextColor(beaconColors: PageState) {
    // Alpha 180 of 255 leaves the text at about 71% opacity.
    val faded = ColorUtils.setAlphaComponent(beaconColors.page, 180)
    setTextColor(faded)
}

internal fun ImageView.applyBeaconColor(
    beaconColors: PageState,
    withBackground: Boolean = false
) {
    // With a background, the image takes the page colour and its background drawable takes
    // pageSize, so the icon contrasts with the fill. Otherwise the image alone is tinted pageSize.
    when {
        withBackground -> {
            ImageViewCompat.setImageTintList(
                this,
                ColorStateList.valueOf(beaconColors.page)
            )
            background.tint(beaconColors.pageSize)
        }
        else -> ImageViewCompat.setImageTintList(
            this,
            ColorStateList.valueOf(beaconColors.pageSize)
        )
    }
}

internal fun Button.applyBeaconColor(beaconColors: PageState) {
    // ColorStateList picks the first entry whose states match, so an enabled button gets the page
    // colour. A disabled one, matched by the negated attribute, gets the disabled resource colour.
    val states = arrayOf(
        intArrayOf(android.R.attr.state_enabled),
        intArrayOf(-android.R.attr.state_enabled)
    )

    val textColors = intArrayOf(
        beaconColors.page,
        ContextCompat.getColor(context, R.color.hs_beacon_button_disabled_text)
    )

    setTextColor(ColorStateList(states, textColors))

    val bgStates = arrayOf(
        intArrayOf(android.R.attr.state_enabled),
        intArrayOf(-android.R.attr.state_enabled)
    )

    val bgColors = intArrayOf(
        beaconColors.pageSize,
        ContextCompat.getColor(context, R.color.hs_beacon_button_disabled_bg)
    )
    // The background uses the same enabled-first order, falling back to the disabled background
    // colour.
    backgroundTintList = ColorStateList(bgStates, bgColors)

    // Only MaterialButton has an icon tint, and it uses the text colour.
    if (this is MaterialButton) {
        iconTint = ColorStateList.valueOf(beaconColors.page)
    }
}

internal fun TabLayout.applyBeaconColor(beaconColors: PageState) {
    this.setSelectedTabIndicatorColor(beaconColors.page)
    this.setBackgroundColor(beaconColors.pageSize)
    // Unselected tabs use the faded page colour with alpha 180, and the selected tab uses the full
    // page colour.
    this.setTabTextColors(
        ColorUtils.setAlphaComponent(beaconColors.page, 180),
        beaconColors.page
    )
}
