package com.melvinia.beacon.core.converter.json.adapter

import com.melvinia.beacon.converter.ValueConverter
import com.melvinia.beacon.datastore.MoshiJsonConverter

/**
 * The JSON converter for one type, with the SDK's own Moshi adapters.
 */
internal object JsonAdapters {
    fun <T> forType(type: Class<T>): ValueConverter<T> = MoshiJsonConverter.getConverter(type)
}
