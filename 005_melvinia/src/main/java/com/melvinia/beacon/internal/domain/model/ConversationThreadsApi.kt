package com.melvinia.beacon.internal.domain.model

import com.melvinia.beacon.internal.core.model.PagingApi
import com.squareup.moshi.Json

/**
 * One page of a conversation's threads.
 */
internal data class ConversationThreadsApi(
    @Json(name = "items") val items: List<ConversationThread>,
    @Json(name = "paging") val paging: PagingApi
)
