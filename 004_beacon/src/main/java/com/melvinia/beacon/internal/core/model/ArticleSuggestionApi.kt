/*
 * Wraps one suggestion together with its type tag.
 */
package com.melvinia.beacon.internal.core.model

import com.squareup.moshi.Json

internal data class ArticleSuggestionApi(
    @Json(name = "type") val type: String,
    @Json(name = "suggestion") val suggestion: SuggestionApi
) {
    /**
     * Set only for the exact, case-sensitive type "link", once at construction.
     */
    val isALink: Boolean = type == LINK

    companion object {
        private const val LINK = "link"
    }
}
