/*
 * Paging metadata from a JSON response, with a derived flag that tells whether further pages
 * follow.
 */
package com.melvinia.beacon.internal.core.model

import com.squareup.moshi.Json

internal data class PagingApi(
    @Json(name = "page")
    val page: Int,
    @Json(name = "pages")
    val pages: Int,
    @Json(name = "pageSize")
    val pageSize: Int,
    @Json(name = "count")
    val count: Int
) {
    /**
     * Set once at construction from page and pages. For example, page 2 of 3 gives true and page 3
     * of 3 gives false.
     */
    val hasMore: Boolean = page < pages
}
