/*
 * Drops each session attribute whose key is blank or longer than 200 characters, or whose value is
 * longer than 10000 characters. Each removal is logged at debug level, and a new map holding the
 * remaining entries is returned.
 */
package com.melvinia.beacon.datastore

import timber.log.Timber

internal class SessionAttributeFilter {

  private fun isValidEntry(entry: Map.Entry<String, String>): Boolean {
    return if (isValidKey(entry.key) && isValidValue(entry.value)) {
      true
    } else {
      Timber.d("Session Attribute {${entry.key}} removed as it failed validation")
      false
    }
  }

  private fun isValidKey(key: String): Boolean = key.isNotBlank() && key.length <= 200
  private fun isValidValue(value: String): Boolean = value.length <= 10000

  fun filterSessionAttributes(sessionAttributes: Map<String, String>): Map<String, String> {
    return sessionAttributes.filter { isValidEntry(it) }
  }

  companion object
}
