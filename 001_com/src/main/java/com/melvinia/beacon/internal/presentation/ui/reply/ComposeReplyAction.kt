/*
 * Sealed set of one-off view events for the reply screen, each case a singleton or a data class
 * carrying a draft flag or an attachment upload failure.
 */
package com.melvinia.beacon.internal.presentation.ui.reply

import com.melvinia.beacon.internal.domain.model.AttachmentUploadException
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent

sealed class ComposeReplyAction : ViewEvent {
    object InvalidReply : ComposeReplyAction()
    data class CloseReplyScreen(val hasDraft: Boolean) : ComposeReplyAction()
    object ReplyIncomplete : ComposeReplyAction()
    object ReplyComplete : ComposeReplyAction()
    data class AttachmentUploadError(val exception: AttachmentUploadException) :
        ComposeReplyAction()
}
