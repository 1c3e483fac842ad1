/*
 * Derives toolbar text colours from the library's primary colour: it paints a 50×50 bitmap solid
 * with that colour, runs Palette over it once, and takes a swatch's title text colour, falling
 * back to white when that swatch is missing.
 */
package com.melvinia.beacon.internal.common

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.support.v7.graphics.Palette
import com.melvinia.beacon.ui.R

open class DefaultServiceLocator(val app: Application) : ServiceLocator {
    /**
     * Generated synchronously on first use and shared by both getters.
     */
    private val colorPalette: Palette by lazy {
        val width = 50
        val height = 50

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.color = app.resources.getColor(R.color.hs_beacon_colorPrimary)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)

        Palette.from(bitmap)
            .generate()
    }

    override fun getPrimaryTextColor(): Int {
        val titleColor = colorPalette.mutedSwatch?.titleTextColor
        titleColor?.let {
            return it
        }

        return ContextCompat.getColor(app, R.color.hs_beacon_white)
    }

    override fun getSecondaryTextColor(): Int {
        // Same scheme as getPrimaryTextColor, but reading the dark muted swatch.
        val titleColor = colorPalette.darkMutedSwatch?.titleTextColor
        titleColor?.let {
            return it
        }

        return ContextCompat.getColor(app, R.color.hs_beacon_white)
    }
}
