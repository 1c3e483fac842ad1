/*
 * Reads a string preference, mapping any null result from getString to an empty string.
 */
package com.melvinia.beacon.internal.data.extensions

import android.content.SharedPreferences

@JvmOverloads
internal fun SharedPreferences.getStringOrEmpty(key: String, default: String = ""): String =
    getString(key, default) ?: ""
