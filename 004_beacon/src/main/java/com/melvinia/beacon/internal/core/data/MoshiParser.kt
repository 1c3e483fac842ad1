/*
 * Implements BeaconParser with one shared Moshi instance. That instance backs both the Retrofit
 * converter factory and every MoshiParserAdapter, so request bodies and manual JSON parsing follow
 * the same rules.
 */
package com.melvinia.beacon.internal.core.data

import com.melvinia.beacon.internal.core.BeaconParser
import com.melvinia.beacon.internal.core.BeaconParserAdapter
import com.melvinia.beacon.internal.core.model.adapter.BeaconCoreMoshiAdapters
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okio.BufferedSource
import retrofit2.Converter
import retrofit2.converter.moshi.MoshiConverterFactory

internal object MoshiParser : BeaconParser {

    /**
     * Moshi checks factories in the order they are added, so the custom core adapters take
     * precedence over the reflection-based Kotlin factory added after them.
     */
    private val moshi: Moshi = Moshi.Builder()
        .apply {
            BeaconCoreMoshiAdapters.get().forEach {
                add(it)
            }
        }
        .add(KotlinJsonAdapterFactory())
        .build()

    private val converterFactory: Converter.Factory = MoshiConverterFactory.create(moshi)

    override fun getConverterFactory(): Converter.Factory = converterFactory

    override fun <T> adapter(type: Class<T>) = MoshiParserAdapter(type)

    override fun <T> adapter(type: Class<T>, vararg typeArgs: Class<*>) = MoshiParserAdapter(type, *typeArgs)

    class MoshiParserAdapter<T>(type: Class<T>, vararg typeArgs: Class<*>) : BeaconParserAdapter<T> {

        // With no type arguments the raw class is used. For example, adapter(List::class.java,
        // Foo::class.java) builds an adapter for List<Foo>.
        private val adapter: JsonAdapter<T> = if (typeArgs.isEmpty()) {
            moshi.adapter(type)
        } else {
            moshi.adapter(Types.newParameterizedType(type, *typeArgs))
        }

        override fun toJson(obj: T?): String {
            return adapter.toJson(obj)
        }

        override fun fromJson(json: String): T? {
            return adapter.fromJson(json)
        }

        override fun fromJson(source: BufferedSource): T? {
            return adapter.fromJson(source)
        }
    }
}
