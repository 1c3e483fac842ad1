/*
 * Creates and parses chat API timestamps as ISO offset date-time strings, taking the current time
 * in UTC.
 */
package com.melvinia.beacon.internal.chat.extensions

import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter

internal fun nowUTC(): OffsetDateTime {
    return OffsetDateTime.now(ZoneOffset.UTC)
}

internal fun nowUTCFormattedToApi(): String {
    return nowUTC().formatToApi()
}

internal fun OffsetDateTime.formatToApi(): String {
    return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(this)
}

internal fun String.parseToOffsetDateTime(): OffsetDateTime {
    // Blank input maps to OffsetDateTime.MIN instead of throwing; other malformed text still
    // throws from parse.
    if (isBlank()) {
        return OffsetDateTime.MIN
    }

    return OffsetDateTime.parse(this)
}
