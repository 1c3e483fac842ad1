/*
 * Holds a thread's body, author, creation time text and attachments.
 */
package com.melvinia.beacon.internal.model

internal data class BeaconThread(
  val body: String,
  val author: BeaconThreadAuthor,
  val createdAt: String,
  val attachments: List<BeaconAttachment>
)
