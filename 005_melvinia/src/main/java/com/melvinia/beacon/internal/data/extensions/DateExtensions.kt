package com.melvinia.beacon.internal.data.extensions

import org.threeten.bp.Clock
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.temporal.ChronoUnit

private const val SHORT_DATE_PATTERN = "MMM d"
private val shortDateFormatter = DateTimeFormatter.ofPattern(SHORT_DATE_PATTERN)

private const val SHORT_YEAR_DATE_PATTERN = "MMM d, yyyy"
private val shortYearDateFormatter = DateTimeFormatter.ofPattern(SHORT_YEAR_DATE_PATTERN)

fun String.relativeTime(justNowText: String): String {
    // Input must be an ISO-8601 instant string; anything else throws DateTimeParseException.
    val createdAt = LocalDateTime.ofInstant(Instant.parse(this), ZoneOffset.UTC)
    val now = LocalDateTime.now(Clock.systemUTC())

    // Any earlier calendar year shows the year, even if only hours ago, as with Dec 31 seen on Jan
    // 1.
    if (createdAt.year < now.year) {
        return createdAt.format(shortYearDateFormatter)
    }

    // Counts whole 24-hour periods, not calendar days: 23 hours ago gives 0.
    val daysBetween = ChronoUnit.DAYS.between(createdAt, now)
    // 8 or more days shows month and day; 1 to 7 days shows e.g. "3d".
    if (daysBetween > 7) {
        return createdAt.format(shortDateFormatter)
    }

    if (daysBetween > 0) {
        return "${daysBetween}d"
    }

    val hoursBetween = ChronoUnit.HOURS.between(createdAt, now)
    if (hoursBetween > 0) {
        return "${hoursBetween}h"
    }

    val minutesBetween = ChronoUnit.MINUTES.between(createdAt, now)
    if (minutesBetween > 0) {
        return "${minutesBetween}m"
    }
    // Under a minute, or a future timestamp giving negative counts, shows justNowText.
    return justNowText
}

fun nowUTC(): OffsetDateTime {
    return OffsetDateTime.now(ZoneOffset.UTC)
}

/**
 * Returns the current UTC date formatted
 * compatible with the date format required by the API (ISO_OFFSET_DATE_TIME)
 */
fun nowUTCFormattedToApi(): String {
    return nowUTC().formatToApi()
}

/**
 * Formats the [OffsetDateTime] using the date format expected in the API request
 * (ISO_OFFSET_DATE_TIME)
 */
fun OffsetDateTime.formatToApi(): String {
    return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(this)
}

/**
 * Parses the string API date format (ISO_OFFSET_DATE_TIME) into an [OffsetDateTime]
 */
fun String.parseToOffsetDateTime(): OffsetDateTime {
    return if (isNotBlank()) {
        OffsetDateTime.parse(this)
    } else {
        // Blank input becomes OffsetDateTime.MIN instead of throwing, so it sorts before every
        // real date.
        OffsetDateTime.MIN
    }
}
