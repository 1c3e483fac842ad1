/*
 * Turns raw strings into display values for a messaging UI. It converts ISO instants into ordinal
 * date titles, HTML or plain text into styled or linked text, hex codes into color ints, and names
 * into initials. It also reads image names and extensions from URLs and checks MIME or extension
 * strings for images and GIFs. bindPreviewText feeds cleanUpPreview's result into a TextView and
 * shows or hides the view.
 */
package com.melvinia.beacon.internal.presentation.extensions

import android.os.Build
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.util.Linkify
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.core.text.util.LinkifyCompat
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.show
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter
import java.util.Locale

private val whiteSpacePattern = Regex("\\s+")

private const val MIME_GIF = "image/gif"
private const val GIF = "gif"
private const val MIME_IMAGE = "image"
private const val PARAM_START = "{{ "
private const val PARAM_END = " }}"
private const val PARAM_NAME = "name"

internal fun String.formatForConversationTitle(): String {
    // Instant.parse accepts only ISO-8601 instants such as "2021-03-22T10:00:00Z" and throws
    // otherwise; that example formats as " 22nd March 2021", with the leading space kept and the
    // month named in the default locale.
    val offsetDateTime = LocalDateTime.ofInstant(Instant.parse(this), ZoneOffset.UTC)
    val formatter = DateTimeFormatter.ofPattern(
        " d'${offsetDateTime.dayOfMonth.dayNumberSuffix()}' MMMM yyyy"
    )
    return formatter.format(offsetDateTime)
}

/**
 * 11 to 13 are tested before the last digit, because 11 % 10 == 1 would otherwise give "11st"; 22
 * gives "nd" and 112 gives "nd".
 */
private fun Int.dayNumberSuffix(): String =
    if (this in 11..13) {
        "th"
    } else {
        when (this % 10) {
            1 -> "st"
            2 -> "nd"
            3 -> "rd"
            else -> "th"
        }
    }

internal fun String.fromHtmlCompact(): Spanned = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_COMPACT)

internal fun String.linkifyWithoutFromHtml(): Spannable {
    val spannable = SpannableString(this)

    LinkifyCompat.addLinks(spannable, Linkify.ALL)
    return spannable
}

internal fun String.fromHtml(): Spanned =
    HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH)

/**
 * On API 24 and above, list tags go through HtmlListTagHandler's rewrite before parsing; older
 * releases parse the string unchanged.
 */
internal fun String.fromHtml(imageGetter: Html.ImageGetter): Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    Html.fromHtml(HtmlListTagHandler.replaceHtmlListTagsWithCustomListTags(this), 0, imageGetter, HtmlListTagHandler())
} else {
    Html.fromHtml(this, imageGetter, HtmlListTagHandler())
}

internal fun String.isExtensionValid(validExtensions: List<String>): Boolean {
    val lastIndexOfDot = this.lastIndexOf('.')
    // An index of 0 or -1 means a leading dot or no dot, so ".png" and "png" are rejected;
    // "photo.JPG" yields "jpg", so validExtensions must hold lowercase entries to match.
    if (lastIndexOfDot > 0) {
        val inputExtension = this.substring(lastIndexOfDot + 1)
        return validExtensions.contains(inputExtension.lowercase(Locale.getDefault()))
    }
    return false
}

internal fun String.isImageFileExtension(): Boolean {
    val localExtensions = listOf(
        "bmp",
        "jpg",
        "png",
        "jpeg"
    )
    val lastIndexOfDot = this.lastIndexOf('.')
    if (lastIndexOfDot > 0) {
        val inputExtension = this.substring(lastIndexOfDot + 1)
        return localExtensions.contains(inputExtension.lowercase(Locale.getDefault()))
    }
    return false
}

internal fun String.cleanUpPreview(): String {
    // Whitespace runs are collapsed to one space after the HTML is stripped and the ends are
    // trimmed; the ellipsis is added whenever text remains, whatever its length.
    var text = this.fromHtmlCompact().trim().replace(whiteSpacePattern, " ")
    if (text.isNotBlank()) {
        text += "…"
    }
    return text
}

internal fun String.toSpannableStringBuilder(): SpannableStringBuilder = SpannableStringBuilder(this)

internal fun String.parseColor(): Int {
    // An empty string throws here on index 0; non-hex digits throw NumberFormatException before
    // the length check runs.
    if (this[0] == '#') {
        val colorCode = substring(1)
        var rgbAlpha = colorCode.toLong(radix = 16)
        // 7 characters is "#RRGGBB" without alpha, so make it opaque; 9 is "#AARRGGBB"
        if (length == 7) {
            // For example, "#FF0000" parses to 0xFF0000, becomes 0xFFFF0000, and toInt gives a
            // negative ARGB int.
            rgbAlpha = rgbAlpha or 0xFF000000L
        } else if (length != 9) {
            throw IllegalArgumentException("Unknown color")
        }
        return rgbAlpha.toInt()
    }
    throw IllegalArgumentException("Unknown color")
}

internal fun bindPreviewText(previewText: String?, previewTV: TextView) {
    val cleanPreview = previewText?.cleanUpPreview()
    // A null preview, or one that is blank after cleanup, hides the view instead of showing empty
    // text.
    if (cleanPreview.isNullOrBlank()) {
        previewTV.hide()
    } else {
        previewTV.text = cleanPreview
        previewTV.show()
    }
}

/**
 * A blank string throws here, because substring(0, 1) needs at least one character after the trim.
 */
internal fun String.firstLetterAsCapital(): String = trim().substring(0, 1).capitalize()

internal fun String.initials(): String =
    if (!isNullOrBlank()) {
        // The input is trimmed first, so the first and last tokens are non-empty even when spaces
        // repeat: "ada  king lovelace" gives "AL".
        val split = trim().split("\\s".toRegex())

        when {
            split.size == 1 -> {
                split.first().firstLetterAsCapital()
            }
            split.size > 1 ->
                split.first().firstLetterAsCapital() + split.last()
                    .firstLetterAsCapital()
            else -> ""
        }
    } else {
        ""
    }

internal fun String.imageUrlNameAndExtension(): String? {
    val urlSplit = this.split("/")
    return if (urlSplit.size >= 6) { // the sixth path segment holds the name and extension
        urlSplit[5].substringBefore("?")
    } else null
}

internal fun String.imageUrlExtension(): String? {
    val urlSplit = this.split("/")
    return if (urlSplit.size >= 6) {
        // drop the query string, then keep only what follows the first dot
        urlSplit[5].substringBefore("?").substringAfter(delimiter = ".")
    } else null
}

internal fun String.isGif(): Boolean {
    // The MIME type must match exactly in case, while the bare extension is compared in lowercase.
    return if (this == MIME_GIF) {
        true
    } else (this.lowercase() == GIF)
}

internal fun String.isImage(): Boolean {
    // Any string containing "image" anywhere passes, such as "image/png".
    return (this.contains(MIME_IMAGE))
}

internal fun String?.formatName(name: String): String {
    // Only the exact placeholder "{{ name }}", with single spaces, is replaced; a null template
    // gives "".
    return this?.replace(PARAM_START + PARAM_NAME + PARAM_END, name).orEmpty()
}

internal fun CharSequence?.isNotNullOrEmpty(): Boolean {
    return this != null && this.isNotEmpty()
}
