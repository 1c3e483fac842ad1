/*
 * Wraps SharedPreferences.getString so callers get a non-null String, falling back to empty when
 * getString returns null.
 */
package com.melvinia.beacon.internal.data.extensions

import android.content.SharedPreferences

internal fun SharedPreferences.getStringOrEmpty(key: String): String = getStringOrEmpty(key, "")

internal fun SharedPreferences.getStringOrEmpty(key: String, default: String): String {
    return getString(key, default) ?: ""
}
