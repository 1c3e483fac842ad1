/*
 * One page of conversation previews parsed from JSON, with paging details alongside the items.
 */
package com.melvinia.beacon.internal.domain.model

import com.melvinia.beacon.internal.core.model.PagingApi
import com.squareup.moshi.Json

internal data class BeaconConversationsApi(
	@Json(name = "items") val items: List<ConversationPreviewApi>,
	@Json(name = "paging") val paging: PagingApi
)
