/*
 * Extension helpers that style and fill Beacon views. Colours come from a BeaconColours instance
 * and are applied as tints, colour filters or plain backgrounds, and a luminance test picks
 * between two icon tints. The file also shows snackbars, hides the keyboard, loads image
 * thumbnails, turns a TextView's HTML into clickable spanned text, and sets one margin at a time
 * on RecyclerView items, converting dp values with toPixels.
 */
package com.melvinia.beacon.internal.ui.extensions

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.text.util.Linkify
import android.util.TypedValue
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.text.HtmlCompat
import androidx.core.text.util.LinkifyCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.widget.GlideImageGetter
import com.melvinia.beacon.ui.R
import kotlin.math.roundToInt

private const val luminanceThreshold = 138

internal fun View.snack(@StringRes messageRes: Int, length: Int = 0) {
    val message = resources.getString(messageRes)
    snack(message, length)
}

/**
 * The length value, 0 by default, goes straight to Snackbar.make as its duration.
 */
internal fun View.snack(message: String, length: Int = 0) {
    Snackbar.make(this, message, length).show()
}

internal fun View.hideKeyboard() {
    val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(this.windowToken, 0)
}

/**
 * The SRC_ATOP filter paints the colour over the drawable's non-transparent pixels, so its shape
 * is kept.
 */
internal fun Drawable.tint(@ColorInt color: Int) =
    setColorFilter(color, PorterDuff.Mode.SRC_ATOP)

internal fun Menu.tintItems(@ColorInt color: Int) {
    for (i in 0 until this.size()) {
        val item = this.getItem(i)
        item.icon?.let { icon ->
            icon.mutate()
            icon.tint(color)
        }
    }
}

internal fun TextView.applyBeaconTextColour(beaconColours: BeaconColours) {
    setTextColor(beaconColours.textColour())
}

internal fun ImageView.applyBeaconColor(beaconColours: BeaconColours) {
    val color = ColorStateList.valueOf(beaconColours.primaryColour())
    ImageViewCompat.setImageTintList(this, color)
}

/**
 * A bright primary colour would barely show on a light background, so colourForLightBackground is
 * used instead when the luminance test passes.
 */
internal fun ImageView.applyBeaconColorWhenOnLightBackground(beaconColours: BeaconColours) {
    if (beaconColours.primaryColour().isLuminanceMoreThanVisualThreshold()) {
        val color = ColorStateList.valueOf(beaconColours.colourForLightBackground())
        ImageViewCompat.setImageTintList(this, color)
    } else {
        val color = ColorStateList.valueOf(beaconColours.primaryColour())
        ImageViewCompat.setImageTintList(this, color)
    }
}

/**
 * Weighted sum of the RGB channels over 1000, rounded. For white, (219+522+49)*255/1000 = 201.45,
 * which rounds to 201 and is at least 138, so the result is true. For black the sum is 0, so the
 * result is false.
 */
internal fun Int.isLuminanceMoreThanVisualThreshold(): Boolean {
    val red = 219
    val green = 522
    val blue = 49
    val visualLuminance = ((red * Color.red(this). toDouble() +
            green * Color.green(this). toDouble() +
            blue * Color.blue(this). toDouble()) /
            1000)
    return Math.rint(visualLuminance) >= luminanceThreshold
}

/**
 * The dimensions come back in pixels and toInt drops the fraction. The full image is decoded on
 * the calling thread, then extractThumbnail scales and centre-crops it to that size.
 */
internal fun ImageView.setThumbnailFromURI(uri: Uri, context: Context) {
    val thumbnailWidth =
        context.resources.getDimension(R.dimen.hs_beacon_message_attachment_thumbnail_width)
    val thumbnailHeight =
        context.resources.getDimension(R.dimen.hs_beacon_message_attachment_thumbnail_height)
    val bitmapFromUri = ThumbnailUtils.extractThumbnail(
        MediaStore.Images.Media.getBitmap(
            context.contentResolver,
            uri
        ),
        thumbnailWidth.toInt(),
        thumbnailHeight.toInt()
    )
    setImageBitmap(bitmapFromUri)
}

/**
 * Both the background and the icon are tinted through colour filters: primary colour behind, text
 * colour on the icon.
 */
internal fun FloatingActionButton.applyBeaconColor(beaconColours: BeaconColours) {
    val backgroundColour = beaconColours.primaryColour()
    val iconColour = beaconColours.textColour()
    val background = this.contentBackground
    background.tint(backgroundColour)
    val drawable = this.drawable
    drawable.tint(iconColour)
}

/**
 * Tinting an existing background keeps its shape and state drawables. Only a view with no
 * background gets a flat ColorDrawable.
 */
internal fun Button.applyBeaconColor(beaconColours: BeaconColours) {
    val bg = getBackground()
    if (bg != null) {
        DrawableCompat.setTint(bg, beaconColours.primaryColour())
    } else {
        setBackground(ColorDrawable(beaconColours.primaryColour()))
    }
}

internal fun Button.setEnabledAndApplyBackgroundColor(enabled: Boolean, beaconColours: BeaconColours) {
    isEnabled = enabled
    if (enabled) {
        applyBeaconColor(beaconColours)
    } else {
        // The disabled colour comes from a resource, not from BeaconColours.
        DrawableCompat.setTint(background, ContextCompat.getColor(context, R.color.hs_beacon_button_disabled_bg))
    }
}

internal fun ProgressBar.applyBeaconColor(beaconColours: BeaconColours){
    indeterminateTintList = ColorStateList.valueOf(beaconColours.primaryColour())
}

/**
 * Does nothing when the text is null or empty. Otherwise it parses the text as legacy-mode HTML,
 * with GlideImageGetter supplying images and HtmlListTagHandler handling tags.
 */
internal fun TextView.formatTextAsHtmlWithImages() {
    val message = this.text
    if (!message.isNullOrEmpty()) {
        val imageGetter = GlideImageGetter(this)
        val htmlText: Spanned =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From API 24, list tags are rewritten to custom tags before parsing, so the tag
                // handler receives them. Older versions parse the raw text.
                val customHtml = HtmlListTagHandler.replaceHtmlListTagsWithCustomListTags(message.toString())
                HtmlCompat.fromHtml(
                    customHtml,
                    HtmlCompat.FROM_HTML_MODE_LEGACY,
                    imageGetter,
                    HtmlListTagHandler()
                )
            } else {
                HtmlCompat.fromHtml(message.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY, imageGetter, HtmlListTagHandler())
            }
        // Runs on the parsed text, so links are found in the visible text.
        val linkedText = SpannableString(htmlText)
        // Linkify drops URLSpans already on the spannable, so the anchors from the HTML have to be
        // put back afterwards.
        val linksFound = LinkifyCompat.addLinks(linkedText, Linkify.ALL)
        val htmlLinks = htmlText.getSpans(0, htmlText.length, URLSpan::class.java)
        // Each anchor is re-attached at the start, end and flags it had in the parsed HTML.
        htmlLinks.forEach { linkedText.setSpan(it, htmlText.getSpanStart(it), htmlText.getSpanEnd(it), htmlText.getSpanFlags(it)) }
        text = linkedText
        // The movement method is set only when at least one link exists, so taps on the links open
        // them.
        if (linksFound || htmlLinks.isNotEmpty()) movementMethod = LinkMovementMethod.getInstance()
    }
}

internal fun ViewGroup.changeMarginLeft(left: Float) {
    // The cast throws unless the view sits in a RecyclerView. Each of these helpers sets one side
    // and resets the other three margins to 0.
    val params = this.layoutParams as RecyclerView.LayoutParams
    params.setMargins(left.toPixels(resources), 0, 0, 0)
    // Assigning the params back makes the view lay out again with the new margin.
    this.layoutParams = params
}

internal fun ViewGroup.changeMarginRight(right: Float) {
    val params = this.layoutParams as RecyclerView.LayoutParams
    params.setMargins(0, 0, right.toPixels(resources), 0)
    this.layoutParams = params
}

internal fun ViewGroup.changeMarginTop(top: Float) {
    val params = this.layoutParams as RecyclerView.LayoutParams
    params.setMargins(0, top.toPixels(resources), 0 , 0)
    this.layoutParams = params
}

internal fun ViewGroup.changeMarginBottom(bottom: Float) {
    val params = this.layoutParams as RecyclerView.LayoutParams
    params.setMargins(0, 0 , 0 , bottom.toPixels(resources))
    this.layoutParams = params
}

/**
 * Converts dp to pixels using the display density and rounds. For example, 8dp at density 2.0
 * gives 16, and 8.3dp at 1.5 gives 12.45, which rounds to 12.
 */
internal fun Float.toPixels(resources: Resources): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, resources.displayMetrics).roundToInt()
