/*
 * Moshi-mapped article fields, all nullable and null when a JSON key is absent.
 */
package com.melvinia.beacon.model

import com.squareup.moshi.Json

data class SuggestedArticleJson(
    @Json(name = "id")
    val id: String? = null,
    @Json(name = "url")
    val url: String? = null,
    @Json(name = "title")
    val title: String? = null
)
