/*
 * Paging counters for a conversation's thread list: page, pages, size, count.
 */
package com.melvinia.beacon.internal.model

internal data class BeaconConversationPaging(
	val page: Int,
	val pages: Int,
	val pageSize: Int,
	val count: Int
)
