/*
 * Turns an ISO-8601 instant string into a short age relative to the current UTC time. It checks
 * the coarsest unit first: a year or more gives a dated form with a two-digit year, over a week
 * gives month and day, then whole days, hours or minutes.
 */
package com.melvinia.beacon.internal.data.extensions

import org.threeten.bp.Clock
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.temporal.ChronoUnit

private const val SHORT_DATE_PATTERN = "MMM d"
private val shortDateFormatter = DateTimeFormatter.ofPattern(SHORT_DATE_PATTERN)

private const val SHORT_YEAR_DATE_PATTERN = "MMM d yy"
private val shortYearDateFormatter = DateTimeFormatter.ofPattern(SHORT_YEAR_DATE_PATTERN)

fun String.relativeTime(): String {
    // Instant.parse throws a DateTimeParseException when the string is not an ISO instant.
    val isoDate = Instant.parse(this)
    val dateTimeToFormat = LocalDateTime.ofInstant(isoDate, ZoneOffset.UTC)
    val nowDateTime = LocalDateTime.now(Clock.systemUTC())

    val yearsSince = ChronoUnit.YEARS.between(dateTimeToFormat, nowDateTime)
    // Only whole years count, so a time eleven months ago falls through to the "MMM d" branch.
    if (yearsSince > 0) {
        return dateTimeToFormat.format(shortYearDateFormatter)
    }

    val daysSince = ChronoUnit.DAYS.between(dateTimeToFormat, nowDateTime)
    // Exactly seven days gives "7d", and eight or more gives "MMM d". For example, 3 days 5 hours
    // ago returns "3d".
    if (daysSince > 7) {
        return dateTimeToFormat.format(shortDateFormatter)
    } else if (daysSince > 0) {
        return "${daysSince}d"
    }

    val hoursSince = ChronoUnit.HOURS.between(dateTimeToFormat, nowDateTime)
    if (hoursSince > 0) {
        return "${hoursSince}h"
    }

    val minutesSince = ChronoUnit.MINUTES.between(dateTimeToFormat, nowDateTime)
    // Under one minute, or any time in the future where every count is negative, gives "Just now".
    return if (minutesSince > 0) "${minutesSince}m" else "Just now"
}
