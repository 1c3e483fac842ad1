/*
 * Pairs one page of conversation thread items with its paging.
 */
package com.melvinia.beacon.internal.model

internal data class BeaconConversationThreads(
	val items: List<BeaconConversationItemThread>,
	val paging: BeaconConversationPaging
)
