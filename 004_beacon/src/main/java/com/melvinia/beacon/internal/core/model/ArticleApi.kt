/*
 * Models the two kinds of article entries, a document preview or a custom link, as a sealed
 * hierarchy so callers can match both cases exhaustively.
 */
package com.melvinia.beacon.internal.core.model

import com.squareup.moshi.Json

internal sealed class ArticleApi {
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
