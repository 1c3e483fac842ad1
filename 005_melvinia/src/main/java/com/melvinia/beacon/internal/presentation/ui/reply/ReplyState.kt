/*
 * Defines the reply screen's view states: idle, an editable form carrying its inputs, sent, and a
 * failure wrapping a Throwable.
 */
package com.melvinia.beacon.internal.presentation.ui.reply

import com.melvinia.beacon.agent.Attachment
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState

internal sealed class ReplyState : ViewState {

    /**
     * formValid is stored rather than derived from message, so it changes only when a new Form is
     * built.
     */
    data class Form(
        val contactFormConfigApi: ContactFormConfigApi,
        val message: String,
        val attachments: Map<String, Attachment>,
        val formValid: Boolean,
        val draft: String
    ) : ReplyState()

    object Idle : ReplyState()
    object Sent : ReplyState()
    class Failed(error: Throwable) : ViewState.ViewStateError(error)
}
