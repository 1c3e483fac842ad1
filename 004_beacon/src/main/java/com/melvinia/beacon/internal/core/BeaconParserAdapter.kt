package com.melvinia.beacon.internal.core

import okio.BufferedSource

/**
 * A Beacon entity to define an adapter for a given parser (such as moshi, gson...)
 */
internal interface BeaconParserAdapter<T> {

    /**
     * Parsing a Kotlin object to a String
     *
     * @param obj the object
     * @return a String representing the json of the object
     */
    fun toJson(obj: T?): String

    /**
     * Parsing a String to a Kotlin object
     *
     * @param json the json
     * @return an object
     */
    fun fromJson(json: String): T?

    fun fromJson(source: BufferedSource): T?
}
