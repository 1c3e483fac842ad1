/*
 * A sealed set of one-off message screen events, so a when over MessageEvent can be exhaustive;
 * only the attachment error carries data.
 */
package com.melvinia.beacon.internal.presentation.ui.message

import com.melvinia.beacon.internal.domain.model.AttachmentUploadException
import com.melvinia.beacon.internal.presentation.mvi.legacy.LegacyEvent

internal sealed class MessageEvent : LegacyEvent {
    /**
     * Wraps the upload failure itself, so a handler can read its details.
     */
    data class AttachmentErrorEvent(val exception: AttachmentUploadException) : MessageEvent()
    object Cancel : MessageEvent()
    object Retry : MessageEvent()
    object Dismiss : MessageEvent()
    object Back : MessageEvent()
    object Close : MessageEvent()
}
