/*
 * Derives the toolbar, title and status bar colors from one base color. That color is the
 * datastore's configured display color when the config is valid and a default resource otherwise.
 * setPage recomputes all three. pageSize, page and totalPages expose the toolbar, title and status
 * bar colors in that order.
 */
package com.melvinia.beacon.internal.presentation.common

import android.content.Context
import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.presentation.extensions.parseColor
import com.melvinia.beacon.internal.presentation.extensions.views.isLightColor
import com.melvinia.beacon.ui.R

internal class ContextDatastoreProvider(
    context: Context,
    datastore: BeaconDatastore
) : PageState {

    @ColorInt
    private var toolbarColor: Int = 0

    @ColorInt
    private var titleColor: Int = 0

    @ColorInt
    private var statusBarColor: Int = 0

    @ColorInt
    private val darkTextColor =
        ContextCompat.getColor(context, R.color.hs_beacon_toolbar_text_dark)

    @ColorInt
    private val lightTextColor =
        ContextCompat.getColor(context, R.color.hs_beacon_toolbar_text_light)

    /**
     * This block must stay below the text color fields: properties initialize in declaration order
     * and setPage reads them, so placed earlier they would still be 0.
     */
    init {
        val config = datastore.configWithOverrides

        if (config.isValid) {
            setPage(config.display.color.parseColor())
        } else {
            setPage(ContextCompat.getColor(context, R.color.hs_beacon_default_color_primary))
        }
    }

    @ColorInt
    private fun pickTextColor(@ColorInt color: Int): Int {
        // A light base color gets the dark text color, and a dark base color gets the light one.
        return if (color.isLightColor()) darkTextColor else lightTextColor
    }

    @ColorInt
    private fun darkenForStatusBar(@ColorInt color: Int): Int {
        // Each RGB channel drops by 30, floored at 0, and alpha is kept, so (255, 100, 20, 200)
        // becomes (255, 70, 0, 170).
        val darkenAmount = 30
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        val alpha = Color.alpha(color)
        return Color.argb(
            alpha,
            maxOf((red - darkenAmount), 0),
            maxOf((green - darkenAmount), 0),
            maxOf((blue - darkenAmount), 0)
        )
    }

    override fun setPage(@ColorInt color: Int) {
        toolbarColor = color
        statusBarColor = darkenForStatusBar(color)
        titleColor = pickTextColor(color)
    }

    override val pageSize: Int
        get() = toolbarColor

    override val page: Int
        get() = titleColor

    override val totalPages: Int
        get() = statusBarColor
}
