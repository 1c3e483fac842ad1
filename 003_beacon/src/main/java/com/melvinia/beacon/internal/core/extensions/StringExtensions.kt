/*
 * String helpers for display: checking email syntax, turning ISO-8601 instant strings into an
 * ordinal date title or a coarse relative age, parsing HTML into Spanned text, spotting image file
 * names and tidying preview snippets. Both date helpers parse with Instant.parse and read the
 * result in UTC, so the input must be an instant string such as one ending in Z, otherwise parsing
 * throws. The functions do not call each other and share only the whitespace regex.
 */
package com.melvinia.beacon.internal.core.extensions

import android.os.Build
import android.text.Html
import android.text.Spanned
import java.util.regex.Pattern
import org.threeten.bp.Clock
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.temporal.ChronoUnit

private val whiteSpacePattern = "\\s+".toRegex()

internal fun String.isValidForEmail(): Boolean {
    val emailPattern = Pattern.compile(
        "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" +
                "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"
    )

    return emailPattern.matcher(this).matches()
}

internal fun String.formatForConversationTitle(): String {
    val date = this
    val parsedDate: LocalDateTime = LocalDateTime.ofInstant(
        Instant.parse(date),
        ZoneOffset.UTC
    )

    // The suffix is quoted as literal text in the pattern; for day 22 it becomes " d'nd' MMMM
    // yyyy", giving a leading space, 22nd, the full month name and the year.
    return DateTimeFormatter.ofPattern(
        " d'${parsedDate.dayOfMonth.dayNumberSuffix()}' MMMM yyyy"
    ).format(parsedDate)
}

private fun Int.dayNumberSuffix(): String {
    // Eleven, twelve and thirteen end in 1 to 3 but still take th, so 12 gives th while 22 gives
    // nd.
    if (this in 11..13) {
        return "th"
    }

    return when (this % 10) {
        1 -> "st"
        2 -> "nd"
        3 -> "rd"
        else -> "th"
    }
}

internal fun String.relativeTime(): String {
    val parsedDate: LocalDateTime = LocalDateTime.ofInstant(
        Instant.parse(this),
        ZoneOffset.UTC
    )

    val now = LocalDateTime.now(Clock.systemUTC())

    // Units are tried from largest to smallest and the first whole count above zero wins; between
    // truncates, so 40 days gives 1 month ago and 13 days gives 1 week ago. A future instant gives
    // negative counts everywhere and ends as Just now.
    val year = ChronoUnit.YEARS.between(parsedDate, now)
    if (year > 0) {
        return year.toString() + " year ago"
    }

    val month = ChronoUnit.MONTHS.between(parsedDate, now)
    if (month > 0) {
        return month.toString() + " month ago"
    }

    val week = ChronoUnit.WEEKS.between(parsedDate, now)
    if (week > 0) {
        return week.toString() + " week ago"
    }

    val day = ChronoUnit.DAYS.between(parsedDate, now)
    if (day > 0) {
        return day.toString() + " day ago"
    }

    val hour = ChronoUnit.HOURS.between(parsedDate, now)
    if (hour > 0) {
        return hour.toString() + " hour ago"
    }

    val min = ChronoUnit.MINUTES.between(parsedDate, now)
    if (min > 0) {
        return min.toString() + " minutes ago"
    }

    val sec = ChronoUnit.SECONDS.between(parsedDate, now)
    // Anything under ten seconds reads Just now; 45 seconds gives 45 seconds ago.
    return if (sec < 10) "Just now" else sec.toString() + " seconds" + " ago"
}

internal fun String.fromHtml(): Spanned {
    return when {
        // FROM_HTML_MODE_LEGACY and the two-argument overload exist from API 24; older devices use
        // the single-argument form.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
        else -> Html.fromHtml(this)
    }
}

internal fun String.isImageFileExtension(): Boolean {
    val lastDot = this.lastIndexOf('.')
    // Requiring lastDot > 0 rejects names that start with their only dot, such as .png; the match
    // is case sensitive, so PHOTO.JPG returns false.
    if (lastDot > 0) {
        val ext = this.substring(lastDot + 1)
        when (ext) {
            "png",
            "bmp",
            "jpg",
            "jpeg" -> return true
        }
    }

    return false
}

/**
 * Trims, turns each whitespace run, newlines included, into one space and appends an ellipsis, so
 * "  a\n\n b " becomes "a b…".
 */
internal fun String.cleanUpPreview() =
    trim().replace(whiteSpacePattern, " ") + "\u2026"
