/*
 * Builds one shared Moshi instance and exposes it in two ways: as a Retrofit converter factory for
 * network bodies, and as ValueConverter objects that turn single values into JSON strings and read
 * them back from strings or Okio sources. The extension functions at the end only forward to the
 * converter's serialize and deserialize methods.
 */
package com.melvinia.beacon.datastore

import com.melvinia.beacon.internal.core.model.adapter.BeaconCoreMoshiAdapters
import com.melvinia.beacon.converter.ConverterProvider
import com.melvinia.beacon.converter.ValueConverter
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okio.BufferedSource
import retrofit2.Converter
import retrofit2.converter.moshi.MoshiConverterFactory

internal object MoshiJsonConverter : ConverterProvider {

  /**
   * Moshi tries adapters in the order they were added, so the core adapters take priority and the
   * reflective Kotlin factory only handles types that none of them claim.
   */
  private val moshi: Moshi = Moshi.Builder().run {
    BeaconCoreMoshiAdapters.get().forEach {
      add(it)
    }
    add(KotlinJsonAdapterFactory())
    this
  }.build()

  private val converterFactory: Converter.Factory = MoshiConverterFactory.create(moshi)

  override fun <T> getConverter(type: Class<T>): ValueConverter<T> =
      MoshiBodyAdapter(type)

  override fun getConverterFactory(): Converter.Factory = converterFactory

  /**
   * For example, List::class.java with String::class.java gives a converter for List<String>.
   */
  fun <T> createParameterizedAdapter(
    type: Class<T>,
    vararg typeArguments: Class<*>
  ): ValueConverter<T> = MoshiBodyAdapter(type, *typeArguments)

  internal class MoshiBodyAdapter<T>(
    type: Class<T>,
    vararg typeArguments: Class<*>
  ) : ValueConverter<T> {
    private val adapter: JsonAdapter<T>

    init {
      // With no type arguments the raw class is used; otherwise a parameterized type is built from
      // the class and its arguments.
      adapter = if (typeArguments.isEmpty())
        moshi.adapter(type)
      else
        moshi.adapter(Types.newParameterizedType(type, *typeArguments))
    }

    override fun serialize(obj: T?): String = adapter.toJson(obj)

    override fun deserializeString(json: String): T? = adapter.fromJson(json)

    override fun deserializeSource(source: BufferedSource): T? = adapter.fromJson(source)
  }
}

internal fun <T> ValueConverter<T>.fromJson(json: String): T? = deserializeString(json)

internal fun <T> ValueConverter<T>.toJson(value: T?): String = serialize(value)
