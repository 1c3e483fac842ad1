/*
 * String helpers for validating email text, formatting ISO-8601 instant strings as a UTC
 * day-of-month title or a relative age, turning HTML into spans, spotting image file names and
 * building previews. Each helper works alone on its receiver and shares no state except the
 * compiled whitespace regex; the date helpers throw if Instant.parse rejects the receiver.
 */
package com.melvinia.beacon.internal.core.extensions

import android.os.Build
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import org.threeten.bp.Clock
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.temporal.ChronoUnit
import java.util.regex.Pattern

private val whiteSpacePattern = Regex("\\s+")

internal fun String.isValidForEmail(): Boolean {
    val EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"
    val pattern = Pattern.compile(EMAIL_PATTERN)
    return pattern.matcher(this).matches()
}

internal fun String.formatForConversationTitle(): String {
    val isoDate = Instant.parse(this)
    val dateTimeToFormat = LocalDateTime.ofInstant(isoDate, ZoneOffset.UTC)
    // The suffix is quoted inside the pattern so it prints as literal text, and the leading space
    // in the pattern is kept in the result.
    val formatter = DateTimeFormatter.ofPattern("${" d'"}${dayNumberSuffix(dateTimeToFormat.dayOfMonth)}${"' MMMM yyyy"}")
    return formatter.format(dateTimeToFormat)
}

private fun dayNumberSuffix(day: Int): String {
    // This range is checked before the last digit, so 12 gives "th", while 22 gives "nd" through
    // the when below.
    if (day in 11..13) {
        return "th"
    }
    return when (day % 10) {
        1 -> "st"
        2 -> "nd"
        3 -> "rd"
        else -> "th"
    }
}

internal fun String.relativeTime(): String {
    val isoDate = Instant.parse(this)
    val dateTimeToFormat = LocalDateTime.ofInstant(isoDate, ZoneOffset.UTC)
    val nowDateTime = LocalDateTime.now(Clock.systemUTC())

    // Units are tried from largest to smallest and counts are truncated, so 400 days gives "1 year
    // ago". A future instant yields negative counts at every step and ends at "Just now".
    val years = ChronoUnit.YEARS.between(dateTimeToFormat, nowDateTime)
    if (years > 0) {
        return "$years year ago"
    }

    val months = ChronoUnit.MONTHS.between(dateTimeToFormat, nowDateTime)
    if (months > 0) {
        return "$months month ago"
    }

    val weeks = ChronoUnit.WEEKS.between(dateTimeToFormat, nowDateTime)
    if (weeks > 0) {
        return "$weeks week ago"
    }

    val days = ChronoUnit.DAYS.between(dateTimeToFormat, nowDateTime)
    if (days > 0) {
        return "$days day ago"
    }

    val hours = ChronoUnit.HOURS.between(dateTimeToFormat, nowDateTime)
    if (hours > 0) {
        return "$hours hour ago"
    }

    val minutes = ChronoUnit.MINUTES.between(dateTimeToFormat, nowDateTime)
    if (minutes > 0) {
        return "$minutes minutes ago"
    }

    val seconds = ChronoUnit.SECONDS.between(dateTimeToFormat, nowDateTime)
    if (seconds < 10) {
        return "Just now"
    }

    return "$seconds seconds ago"

}

internal fun String.fromHtml(imageGetter: Html.ImageGetter): Spanned {
    // Level 24 and above takes the flags overload; older levels use the two-argument form; neither
    // passes a tag handler.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY, imageGetter, null)
    } else {
        Html.fromHtml(this, imageGetter, null)
    }
}

internal fun String.isImageFileExtension(): Boolean {
    var ext = lastIndexOf('.')
    // A dot at index 0, as in ".png", fails this check, and the match below is case-sensitive, so
    // "PNG" returns false.
    if (ext > 0) {
        val extension = substring(ext + 1)
        return when (extension) {
            "bmp" -> true
            "jpg" -> true
            "png" -> true
            "jpeg" -> true
            else -> false
        }
    }

    return false
}

fun String.cleanUpPreview(): String {
    // The ellipsis is appended even when the trimmed text is empty.
    return trim().replace(whiteSpacePattern, " ").plus("…")
}

fun String.toSpannableStringBuilder(): SpannableStringBuilder {
    return SpannableStringBuilder(this)
}

/**
 * The receiver is the format string and beaconId fills its placeholders.
 */
internal fun String.formatWithBeaconId(beaconId: String) = format(beaconId)
