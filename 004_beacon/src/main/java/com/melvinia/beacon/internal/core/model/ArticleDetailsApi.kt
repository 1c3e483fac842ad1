/*
 * Holds a full article read by Moshi from the JSON keys named in each annotation; the converter
 * turns it into a preview by cutting its text short.
 */
package com.melvinia.beacon.internal.core.model

import com.squareup.moshi.Json

internal data class ArticleDetailsApi(
    @Json(name = "id") val id: String,
    @Json(name = "name") val name: String,
    @Json(name = "text") val text: String,
    @Json(name = "related") val related: List<ArticleApi.ArticleDocPreview>,
    @Json(name = "url") val url: String,
    @Json(name = "linkedArticleIds") val linkedArticleIds: Map<String, String>,
    @Json(name = "deviceHasLeftFeedback") val deviceHasLeftFeedback: Boolean?
)
