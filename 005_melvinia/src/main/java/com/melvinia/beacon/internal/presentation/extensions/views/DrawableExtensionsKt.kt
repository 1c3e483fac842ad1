package com.melvinia.beacon.internal.presentation.extensions.views

import android.graphics.drawable.Drawable
import android.view.Menu
import androidx.annotation.ColorInt
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat

/**
 * SRC_ATOP keeps the drawable's own alpha and paints color over its opaque pixels.
 */
internal fun Drawable.tint(@ColorInt color: Int) {
    colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
        color,
        BlendModeCompat.SRC_ATOP
    )
}

/**
 * Tints the icon of every item of the menu; items without an icon are left as they are.
 */
internal fun Menu.tint(@ColorInt color: Int) {
    for (index in 0 until size()) {
        getItem(index).icon?.tint(color)
    }
}
