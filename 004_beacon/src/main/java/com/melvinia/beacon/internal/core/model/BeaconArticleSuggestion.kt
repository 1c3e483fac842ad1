/*
 * Suggestion entry, where isLink() is true only when type equals "link".
 */
package com.melvinia.beacon.internal.core.model

data class BeaconArticleSuggestion(
        val type: String,
        val suggestion: BeaconSuggestionArticle
) {
    fun isLink(): Boolean {
        return type == "link"
    }
}
