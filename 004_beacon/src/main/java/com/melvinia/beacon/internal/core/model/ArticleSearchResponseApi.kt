/*
 * Carries one page of article search results with its paging data.
 */
package com.melvinia.beacon.internal.core.model

import com.squareup.moshi.Json

internal data class ArticleSearchResponseApi(
    @Json(name = "items") val items: List<ArticleApi.ArticleDocPreview>,
    @Json(name = "paging") val paging: PagingApi
)
