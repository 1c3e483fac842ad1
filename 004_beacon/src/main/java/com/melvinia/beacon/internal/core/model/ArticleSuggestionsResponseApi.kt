/*
 * Holds the suggestion list carried in a suggestions response body.
 */
package com.melvinia.beacon.internal.core.model

import com.squareup.moshi.Json

internal data class ArticleSuggestionsResponseApi(
    @Json(name = "items") val items: List<ArticleSuggestionApi>
)
