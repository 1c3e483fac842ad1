/*
 * Maps one typed suggestion and marks it as a link when its type matches.
 */
package com.melvinia.beacon.internal.core.model

import com.squareup.moshi.Json

data class ArticleSuggestionApi(
  @Json(name = "type") val type: String,
  @Json(name = "suggestion") val suggestion: SuggestionApi
) {

  /**
   * The comparison is exact and case-sensitive, and the value is set once at construction.
   */
  val isALink: Boolean = type == LINK

  companion object {
    private const val LINK = "link"
  }
}
