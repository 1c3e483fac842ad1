package com.melvinia.beacon.internal.data.local.db

import androidx.room.TypeConverter
import com.melvinia.beacon.internal.data.extensions.formatToApi
import org.threeten.bp.OffsetDateTime

/**
 * Stores dates as ISO-8601 text (ISO_OFFSET_DATE_TIME), which SQLite's datetime() can read.
 */
internal class ZonedDateTimeTypeConverter {

    @TypeConverter
    fun toOffsetDateTime(value: String?): OffsetDateTime? = value?.let { OffsetDateTime.parse(it) }

    @TypeConverter
    fun fromOffsetDateTime(date: OffsetDateTime?): String? = date?.formatToApi()
}
