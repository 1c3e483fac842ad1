package com.melvinia.beacon.internal.core

import retrofit2.Converter

/**
 * A Beacon entity to define a parser (such as moshi, gson...)
 */
internal interface BeaconParser {

    /**
     * Used to support the parser we use with Retrofit
     *
     * @return a retrofit value to be used when building the API client
     */
    fun getConverterFactory(): Converter.Factory

    /**
     * Parsing a single object
     *
     * @param type generic type of the returned value
     * @return an adapter to manipulate data from and to json
     */
    fun <T> adapter(type: Class<T>): BeaconParserAdapter<T>

    /**
     * Parsing an object of a parameterized type
     *
     * @param type generic type of the returned value
     * @param typeArgs argument for the generic
     * @return an adapter to manipulate data from and to json
     */
    fun <T> adapter(type: Class<T>, vararg typeArgs: Class<*>): BeaconParserAdapter<T>
}
