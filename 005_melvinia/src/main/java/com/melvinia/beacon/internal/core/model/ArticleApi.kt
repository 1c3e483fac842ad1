/*
 * Holds the Moshi-mapped article payloads: a document preview, whose preview and url may be
 * missing or null, and a custom link whose title and url are both required.
 */
package com.melvinia.beacon.internal.core.model

import com.squareup.moshi.Json

sealed class ArticleApi {
  data class ArticleDocPreview(
    @Json(name = "id") val id: String,
    @Json(name = "name") val name: String,
    @Json(name = "preview") val preview: String? = "",
    @Json(name = "url") val url: String? = ""
  ) : ArticleApi()

  data class CustomLink(
    @Json(name = "title") val title: String,
    @Json(name = "url") val url: String
  ) : ArticleApi()
}
