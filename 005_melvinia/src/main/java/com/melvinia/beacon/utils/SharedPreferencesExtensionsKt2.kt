/*
 * Read a string preference, falling back to an empty string or to the given default when the key
 * is absent or holds null.
 */
package com.melvinia.beacon.utils

import android.content.SharedPreferences

@Suppress("NOTHING_TO_INLINE")
internal inline fun SharedPreferences.getStringOrEmpty(key: String): String {
  return getString(key, null).orEmpty()
}

@Suppress("NOTHING_TO_INLINE")
internal inline fun SharedPreferences.getStringOrDefault(key: String, defaultValue: String): String {
  return getString(key, null) ?: defaultValue
}
