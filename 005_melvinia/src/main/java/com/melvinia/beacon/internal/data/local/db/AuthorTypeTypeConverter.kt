package com.melvinia.beacon.internal.data.local.db

import androidx.room.TypeConverter
import com.melvinia.beacon.internal.data.remote.chat.AuthorType

/**
 * Stores the enum by name; a missing value reads back as unknown.
 */
internal class AuthorTypeTypeConverter {

    @TypeConverter
    fun toAuthorType(value: String?): AuthorType =
        value?.let { AuthorType.valueOf(it) } ?: AuthorType.unknown

    @TypeConverter
    fun fromAuthorType(type: AuthorType): String = type.name
}
