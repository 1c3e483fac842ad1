/*
 * Holds pagination metadata for a paged chat response.
 */
package com.melvinia.beacon.internal.data.remote.chat

import androidx.annotation.Keep
import com.squareup.moshi.Json

@Keep
data class ChatPaginationApi(
    @Json(name = "page") val page: Int,
    @Json(name = "lastPage") val lastPage: Int,
    @Json(name = "pageSize") val pageSize: Int,
    @Json(name = "totalCount") val totalCount: Int
) {
    /**
     * Computed once at construction: page 2 with lastPage 3 gives true, and page 3 with lastPage 3
     * gives false.
     */
    val hasMore: Boolean = page < lastPage
}
