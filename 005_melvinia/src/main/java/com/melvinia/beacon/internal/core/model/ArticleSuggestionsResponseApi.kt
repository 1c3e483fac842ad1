/*
 * Maps a suggestions response that holds a list of typed suggestions.
 */
package com.melvinia.beacon.internal.core.model

import com.squareup.moshi.Json

data class ArticleSuggestionsResponseApi(
  @Json(name = "items") val items: List<ArticleSuggestionApi>
)
