/*
 * Describes an attachment by id, filename and an optional MIME type.
 */
package com.melvinia.beacon.internal.domain.model

internal data class BeaconConversationAttachment(val id: Int, val mimeTypeAt: String?, val filename: String)
