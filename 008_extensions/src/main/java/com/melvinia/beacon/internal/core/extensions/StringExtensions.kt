/*
 * Extension helpers on String that check email shape, turn an ISO-8601 instant into a UTC date or
 * an elapsed-time phrase, parse HTML into a Spanned, and test a file name's image extension. They
 * share no state.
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

/**
 * The whole string must match, and the domain must end in a dot plus two or more letters, so "a@b"
 * fails.
 */
internal fun String.isValidForEmail(): Boolean =
    Pattern
        .compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})\$")
        .matcher(this).matches()

internal fun String.formatForConversationTitle(): String {
    // Instant.parse throws on text not shaped like "2020-03-05T10:15:30Z", which yields "05 Mar
    // 2020".
    val instant = Instant.parse(this)
    val localDateTime = LocalDateTime.ofInstant(instant, ZoneOffset.UTC)
    return DateTimeFormatter.ofPattern("dd MMM yyyy").format(localDateTime)
}

internal fun String.relativeTime(): String {
    val instant = Instant.parse(this)
    val localDateTime = LocalDateTime.ofInstant(instant, ZoneOffset.UTC)
    val currentDateTime = LocalDateTime.now(Clock.systemUTC())

    // Units go from largest down and the first positive count wins: 40 days back gives 0 years,
    // then "1 month ago".
    var diff = ChronoUnit.YEARS.between(localDateTime, currentDateTime)
    if (diff > 0) return "$diff year ago"

    diff = ChronoUnit.MONTHS.between(localDateTime, currentDateTime)
    if (diff > 0) return "$diff month ago"

    diff = ChronoUnit.WEEKS.between(localDateTime, currentDateTime)
    if (diff > 0) return "$diff week ago"

    diff = ChronoUnit.DAYS.between(localDateTime, currentDateTime)
    if (diff > 0) return "$diff day ago"

    diff = ChronoUnit.HOURS.between(localDateTime, currentDateTime)
    if (diff > 0) return "$diff hour ago"

    diff = ChronoUnit.MINUTES.between(localDateTime, currentDateTime)
    if (diff > 0) return "$diff minutes ago"

    diff = ChronoUnit.SECONDS.between(localDateTime, currentDateTime)
    return "$diff seconds ago"
}

@Suppress("DEPRECATION")
internal fun String.fromHtml(): Spanned {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
    } else {
        Html.fromHtml(this)
    }
}

internal fun String.isImageFileExtension(): Boolean {
    val lastExtIndex = this.lastIndexOf('.')
    // Rejects names with no dot or only a leading one like ".png"; matching is case-sensitive, so
    // "A.PNG" is false.
    if (lastExtIndex > 0) {
        val ext = this.substring(lastExtIndex + 1)
        return when (ext) {
            "png",
            "jpg",
            "jpeg",
            "bmp" -> true
            else -> false
        }
    }
    return false
}
