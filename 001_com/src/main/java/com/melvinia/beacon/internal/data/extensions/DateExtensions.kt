package com.melvinia.beacon.internal.data.extensions

import org.threeten.bp.Clock
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.temporal.ChronoUnit

/**
 * Covers the following cases:
 * - Dates dated during a previous year will appear with the following format: Nov 14, 2018
 * - Dates dated during the current year and within the last week: Xd (ex. 4d)
 * - Dates dated during the current year and AFTER the last week: Mar 5
 * - Dates dated during the current year and within the last day: Xh (ex. 8h)
 * - Dates dated during the current year and within the last hour: Xm (ex. 3m)
 * - Anything else: justNowText
 */
internal fun String.relativeTime(justNowText: String): String {
    // Instant.parse accepts only an ISO-8601 UTC instant ending in Z and throws otherwise. The
    // year and day comparisons below are all made in UTC.
    val date = LocalDateTime.ofInstant(
        Instant.parse(this),
        ZoneOffset.UTC
    )
    val now = LocalDateTime.now(Clock.systemUTC())
    var hrs: Long?
    var min: Long?

    if (date.year < now.year) {
        return date.format(shortYearDateFormatter)
    }
    val days = ChronoUnit.DAYS.between(date, now)
    // Exactly 7 whole days still shows "7d"; 8 or more falls through to the short date.
    if (days > 7) {
        return date.format(shortDateFormatter)
    }
    // A future date gives negative counts at every step, so it shows justNowText.
    return when {
        days > 0 -> "${days}d"
        ChronoUnit.HOURS.between(date, now)
            .also { hrs = it } > 0 -> "${hrs}h"
        ChronoUnit.MINUTES.between(date, now)
            .also { min = it } > 0 -> "${min}m"
        else -> justNowText
    }
}

internal fun nowUTC(): OffsetDateTime = OffsetDateTime.now(ZoneOffset.UTC)

internal fun nowUTCFormattedToApi() = nowUTC().formatToApi()

internal fun OffsetDateTime.formatToApi(): String =
    DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(this)

/**
 * Blank input yields OffsetDateTime.MIN as a marker; malformed non-blank input throws.
 */
internal fun String.parseToOffsetDateTime(): OffsetDateTime =
    if (this.isNotBlank()) OffsetDateTime.parse(this) else OffsetDateTime.MIN

private const val SHORT_DATE_PATTERN = "MMM d"
private val shortDateFormatter = DateTimeFormatter.ofPattern(SHORT_DATE_PATTERN)

private const val SHORT_YEAR_DATE_PATTERN = "MMM d, yyyy"
private val shortYearDateFormatter = DateTimeFormatter.ofPattern(SHORT_YEAR_DATE_PATTERN)
