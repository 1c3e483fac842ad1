/*
 * Holds the same id, name and url as the related-article record, but carries text in place of
 * preview.
 */
package com.melvinia.beacon.internal.core.model

data class BeaconSuggestionArticle(
    val id: String,
    val name: String,
    val url: String,
    val text: String
)
