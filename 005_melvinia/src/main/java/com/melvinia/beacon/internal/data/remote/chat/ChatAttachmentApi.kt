/*
 * Holds an attachment as the chat API returns it. It adds two @Transient local-only fields,
 * defaulted to null and Finished, so a parsed server attachment counts as finished.
 */
package com.melvinia.beacon.internal.data.remote.chat

import android.net.Uri
import androidx.annotation.Keep
import com.squareup.moshi.Json

@Keep
internal data class ChatAttachmentApi(
    @Json(name = "id") val id: String,
    @Json(name = "name") val name: String,
    @Json(name = "url") val url: String,
    @Json(name = "size") val size: Long,
    @Json(name = "mime") val mime: String,
    @Json(name = "thumbnail_url") val thumbnailUrl: ThumbnailUrl?,
    @Transient val localUri: Uri? = null,
    @Transient val attachmentStatus: ChatAttachmentStatus = ChatAttachmentStatus.Finished
)
