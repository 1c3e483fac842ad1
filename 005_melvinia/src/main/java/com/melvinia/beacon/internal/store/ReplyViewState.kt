/*
 * Reply view states: a data-carrying form, three singleton objects and an error case.
 */
package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.core.model.BeaconContactForm

sealed class ReplyViewState : BeaconViewState() {
    data class Form(
        val formOptions: BeaconContactForm,
        val message: String,
        val attachments: Map<String, AttachmentsViewState>,
        val formValid: Boolean,
        val draft: String,
    ) : ReplyViewState()

    object SendingReply : ReplyViewState()
    object ReplySent : ReplyViewState()
    object MissingMessage : ReplyViewState()

    /**
     * Extends BeaconViewState.Error, not ReplyViewState, so a when over ReplyViewState does not
     * cover it.
     */
    class SendReplyError(error: Throwable) : BeaconViewState.Error(error)
}
