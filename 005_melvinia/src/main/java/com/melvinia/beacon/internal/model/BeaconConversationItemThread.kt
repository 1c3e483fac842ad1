/*
 * Holds one conversation thread entry with its author and attachments.
 */
package com.melvinia.beacon.internal.model

internal data class BeaconConversationItemThread(
  val id: String,
  val createdAt: String,
  val body: String,
  val createdBy: BeaconPreviousMessageCreatedBy,
  val attachments: List<BeaconAttachment>
)
