/*
 * JSON helpers that turn single objects, lists and maps into JSON strings and back, using adapters
 * from the MoshiParser object. Each call builds a fresh adapter from the reified type's raw class.
 * Lists and maps also pass their element, key and value classes. The plain variants return the
 * adapter's result as is, null included. The OrEmpty and default variants return early on blank
 * input without building an adapter, and also replace a null result.
 */
package com.melvinia.beacon.internal.core.data

import com.melvinia.beacon.internal.core.BeaconParser
import com.melvinia.beacon.internal.core.BeaconParserAdapter

inline fun <reified T> BeaconParser.toJson(obj: T): String {
    val moshi: MoshiParser = MoshiParser
    val jsonAdapter: BeaconParserAdapter<T> = moshi.adapter(T::class.java)
    val json: String = jsonAdapter.toJson(obj)
    return json
}

/**
 * The adapter is requested for Map with K and V as its type arguments, so keys and values are
 * serialized with the adapters for those classes.
 */
inline fun <reified K : Any, reified V : Any> BeaconParser.toJson(map: Map<K, V>): String {
    val moshi: MoshiParser = MoshiParser
    val jsonAdapter: BeaconParserAdapter<Map<K, V>> = moshi.adapter<Map<K, V>>(
        Map::class.java,
        K::class.java,
        V::class.java
    )
    return jsonAdapter.toJson(map)
}

inline fun <reified T : Any> BeaconParser.toJson(list: List<T>): String {
    val moshi: MoshiParser = MoshiParser
    val jsonAdapter: BeaconParserAdapter<List<T>> = moshi.adapter<List<T>>(List::class.java, T::class.java)
    return jsonAdapter.toJson(list)
}

/**
 * There is no blank check here, so empty input goes straight to the adapter, and a null result
 * reaches the caller.
 */
inline fun <reified T : Any> BeaconParser.fromJson(json: String): T? {
    val moshi: MoshiParser = MoshiParser
    val jsonAdapter: BeaconParserAdapter<T> = moshi.adapter(T::class.java)
    val obj = jsonAdapter.fromJson(json)
    return obj
}

/**
 * Blank means empty or only whitespace, so both "" and "  " return defaultValue; a parsed null
 * also falls back to it.
 */
inline fun <reified T : Any> BeaconParser.fromJson(json: String, defaultValue: T): T {
    return if (json.isBlank()) {
        defaultValue
    } else {
        val moshi: MoshiParser = MoshiParser
        val jsonAdapter: BeaconParserAdapter<T> = moshi.adapter(T::class.java)
        jsonAdapter.fromJson(json) ?: defaultValue
    }
}

/**
 * Like fromJson, but the adapter targets List with T as the element type; it can return null.
 */
inline fun <reified T : Any> BeaconParser.fromListJson(json: String): List<T>? {
    val moshi: MoshiParser = MoshiParser
    val jsonAdapter: BeaconParserAdapter<List<T>> = moshi.adapter<List<T>>(List::class.java, T::class.java)
    val obj = jsonAdapter.fromJson(json)
    return obj
}

/**
 * Blank input, or a null result from the adapter, yields an empty list instead of null.
 */
inline fun <reified T : Any> BeaconParser.fromListJsonOrEmpty(json: String): List<T> {
    return if (json.isBlank()) {
        emptyList<T>()
    } else {
        val moshi: MoshiParser = MoshiParser
        val jsonAdapter: BeaconParserAdapter<List<T>> = moshi.adapter<List<T>>(List::class.java, T::class.java)
        jsonAdapter.fromJson(json) ?: emptyList<T>()
    }
}

/**
 * The nullable map counterpart of fromListJson; it has no blank check.
 */
inline fun <reified K : Any, reified V : Any> BeaconParser.fromMapJson(json: String): Map<K, V>? {
    val moshi: MoshiParser = MoshiParser
    val jsonAdapter: BeaconParserAdapter<Map<K, V>> = moshi.adapter<Map<K, V>>(
        Map::class.java,
        K::class.java,
        V::class.java
    )
    val obj = jsonAdapter.fromJson(json)
    return obj
}

/**
 * Blank input, or a null result from the adapter, yields an empty map.
 */
inline fun <reified K : Any, reified V : Any> BeaconParser.fromMapJsonOrEmpty(json: String): Map<K, V> {
    return if (json.isBlank()) {
        emptyMap<K, V>()
    } else {
        val moshi: MoshiParser = MoshiParser
        val jsonAdapter: BeaconParserAdapter<Map<K, V>> = moshi.adapter<Map<K, V>>(
            Map::class.java,
            K::class.java,
            V::class.java
        )
        jsonAdapter.fromJson(json) ?: emptyMap<K, V>()
    }
}
