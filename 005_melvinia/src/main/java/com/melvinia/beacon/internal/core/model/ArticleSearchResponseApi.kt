/*
 * Maps one page of search results: the matching article previews and their paging data.
 */
package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.internal.core.model.ArticleApi.ArticleDocPreview
import com.squareup.moshi.Json

data class ArticleSearchResponseApi(
  @Json(name = "items") val items: List<ArticleDocPreview>,
  @Json(name = "paging") val paging: PagingApi
)
