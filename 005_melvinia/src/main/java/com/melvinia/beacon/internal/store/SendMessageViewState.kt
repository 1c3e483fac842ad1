/*
 * States of the send-message screen: the form itself, a sent message, three email-related states,
 * and two errors that pass their throwable to Error.
 */
package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.core.model.BeaconContactForm
import com.melvinia.beacon.internal.model.BeaconAgent
import com.melvinia.beacon.internal.model.BeaconCustomField

internal sealed class SendMessageViewState : BeaconViewState() {
    /**
     * Holds what is needed to draw the form, including attachments keyed by String, missing fields
     * and whether the form is valid.
     */
    data class Form(
        val agents: List<BeaconAgent>,
        val customFields: List<BeaconCustomField>,
        val formOptions: BeaconContactForm,
        val attachments: Map<String, AttachmentsViewState>,
        val missingFields: MissingFields,
        val formValid: Boolean
    ) : SendMessageViewState()

    object MessageSent : SendMessageViewState()
    object AskForEmail: SendMessageViewState()
    object MissingEmail: SendMessageViewState()
    object InvalidEmail: SendMessageViewState()

    class SendMessageError(error: Throwable): Error(error)
    class LoadFormError(error: Throwable) : Error(error)
}
