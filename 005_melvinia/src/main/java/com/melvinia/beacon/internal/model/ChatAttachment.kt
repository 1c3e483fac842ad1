/*
 * Carries an attachment's id, name, url, size and mime; only thumbnail_url is nullable.
 */
package com.melvinia.beacon.internal.model

internal data class ChatAttachment(
    val id: String,
    val name: String,
    val url: String,
    val size: Long,
    val mime: String,
    val thumbnail_url: ThumbnailUrl?
)
