/*
 * Lists the view actions a reply composer can emit: loading, validating, sending, attachment
 * changes, dismissal and closing with a draft.
 */
package com.melvinia.beacon.internal.core.event

import android.net.Uri
import com.melvinia.beacon.agent.Attachment
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction

sealed class ComposerAction : ViewAction {
    data class LoadForm(val conversationId: String) : ComposerAction()
    data class ValidateForm(val message: String) : ComposerAction()
    data class SendReply(
        val conversationId: String,
        val message: String,
        val attachments: List<Attachment>
    ) : ComposerAction()

    /**
     * Carries no data, so one shared instance stands for every dismissal.
     */
    object Dismiss : ComposerAction()
    /**
     * Unlike selection, which carries a Uri, deletion identifies the attachment only by its file
     * name.
     */
    data class DeleteAttachment(val fileName: String) : ComposerAction()
    data class AttachmentSelected(val fileUri: Uri) : ComposerAction()
    data class CloseScreen(val conversationId: String, val draft: String) : ComposerAction()
}
