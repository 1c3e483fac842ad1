/*
 * Tints a drawable with a SRC_ATOP blend color filter, which recolors its opaque pixels and keeps
 * its transparency.
 */
package com.melvinia.beacon.internal.presentation.extensions.view

import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat

internal fun Drawable.tint(@ColorInt tintColor: Int) =
    setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(tintColor, BlendModeCompat.SRC_ATOP))
