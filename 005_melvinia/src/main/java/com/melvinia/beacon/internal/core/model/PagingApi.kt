/*
 * Holds the position and size metadata of a paged JSON response.
 */
package com.melvinia.beacon.internal.core.model

import com.squareup.moshi.Json

data class PagingApi(
    @Json(name = "page") val page: Int,
    @Json(name = "pages") val pages: Int,
    @Json(name = "pageSize") val pageSize: Int,
    @Json(name = "count") val count: Int
) {
    /**
     * Set once at construction: page 2 of 3 gives true, page 3 of 3 gives false.
     */
    val hasMore: Boolean = page < pages
}
