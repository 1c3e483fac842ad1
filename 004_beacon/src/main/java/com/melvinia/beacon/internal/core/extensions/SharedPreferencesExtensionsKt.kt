/*
 * Reads string preferences and turns a missing key or a stored null into an empty string or a
 * caller-supplied default.
 */
package com.melvinia.beacon.internal.core.extensions

import android.content.SharedPreferences

internal fun SharedPreferences.getStringOrEmpty(key: String): String {
    return getString(key, null) ?: ""
}

internal fun SharedPreferences.getStringOrDefault(
    key: String,
    defaultValue: String
): String {
    return getString(key, null) ?: defaultValue
}
