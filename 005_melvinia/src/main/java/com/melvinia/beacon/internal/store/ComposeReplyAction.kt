/*
 * Actions for replying in an existing conversation: saving a draft, loading the form, validating,
 * sending with attachments, and picking attachments.
 */
package com.melvinia.beacon.internal.store

internal sealed class ComposeReplyAction : BeaconAction() {
    data class SaveDraft(
        val conversationId: String,
        val draft: String
    ) : ComposeReplyAction()

    data class LoadForm(val conversationId: String) : ComposeReplyAction()
    data class SendReply(
        val conversationId: String,
        val message: String,
        val attachments: List<String>
    ) : ComposeReplyAction()
    /**
     * Carries only the text, with no conversation id.
     */
    data class ValidateForm(val message: String) : ComposeReplyAction()
    object SelectAttachment : ComposeReplyAction()
}
