/*
 * One-shot signals for ComposeReplyActivity.handleEvent: CloseReplyScreen's flag selects result
 * 100 or 101, and AttachmentUploadError's exception message becomes a snackbar.
 */
package com.melvinia.beacon.internal.presentation.ui.reply

import com.melvinia.beacon.internal.domain.model.AttachmentUploadException
import com.melvinia.beacon.internal.presentation.mvi.legacy.LegacyEvent

internal sealed class ReplyEvent : LegacyEvent {
    data class CloseReplyScreen(val hasDraft: Boolean) : ReplyEvent()
    object EnableReply : ReplyEvent()
    object OpenFilePicker : ReplyEvent()
    object RefreshAttachments : ReplyEvent()
    data class AttachmentUploadError(val exception: AttachmentUploadException) : ReplyEvent()
}
