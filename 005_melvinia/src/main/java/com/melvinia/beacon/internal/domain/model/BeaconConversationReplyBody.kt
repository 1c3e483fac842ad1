/*
 * Carries a reply's text together with a list of attachment ids.
 */
package com.melvinia.beacon.internal.domain.model

internal data class BeaconConversationReplyBody(
    val text: String,
    val attachmentIds: List<String>
)
