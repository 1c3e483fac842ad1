/*
 * Cleans three optional user attributes into one check result. The two plain values are cut to
 * their first 60 characters, and the URL is kept only when the URL validator accepts it with a
 * limit of 200. Null inputs pass through as null, and each change is logged.
 */
package com.melvinia.beacon.datastore

import com.melvinia.beacon.internal.core.model.SpecialUserAttributesCheckResult
import com.melvinia.beacon.internal.core.util.UrlValidator
import timber.log.Timber

internal class SpecialAttributesValidator(private val urlValidator: UrlValidator) {

  private fun truncateValue(value: String?): String? {
    if (value == null) return value

    // A 75-character value becomes its first 60 characters, while a value of exactly 60 characters
    // is kept whole.
    return if (value.length > 60) {
      value.substring(0, 60).also {
        Timber.d("Special attribute with value: $value was truncated to $it as it exceeded max length")
      }
    } else {
      value
    }
  }

  private fun validateUrl(url: String?): String? {
    if (url == null) return url

    return if (!urlValidator.isValid(url, 200)) {
      Timber.d("Special attribute with value: $url removed as it failed validation")
      null
    } else {
      url
    }
  }

  fun validate(
    value: String?,
    otherValue: String?,
    url: String?
  ): SpecialUserAttributesCheckResult {
    return SpecialUserAttributesCheckResult(
        truncateValue(value),
        truncateValue(otherValue),
        validateUrl(url)
    )
  }

  companion object
}
