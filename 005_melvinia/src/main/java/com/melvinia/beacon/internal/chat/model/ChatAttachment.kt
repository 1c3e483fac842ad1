/*
 * Describes one chat attachment: id, name, URL, size, MIME type and an optional thumbnail.
 * localUri is a JVM-transient field, so serializers that honor transient skip it.
 */
package com.melvinia.beacon.internal.chat.model

import android.net.Uri

internal data class ChatAttachment(
    val id: String,
    val name: String,
    val url: String,
    val size: Long,
    val mime: String,
    val thumbnail_url: ThumbnailUrl?,
    @Transient
    val localUri: Uri?
)
