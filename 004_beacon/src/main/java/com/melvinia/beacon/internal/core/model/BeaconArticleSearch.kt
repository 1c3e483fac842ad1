/*
 * One search hit, carrying a preview snippet instead of the full text.
 */
package com.melvinia.beacon.internal.core.model

data class BeaconArticleSearch(
        val id: String,
        val name: String,
        val preview: String,
        val url: String
)
