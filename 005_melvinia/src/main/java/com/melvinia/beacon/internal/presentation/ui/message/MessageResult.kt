/*
 * The results the message screen can render, as a ViewState hierarchy. Form holds the fully loaded
 * form, and the other cases report a sent message, a deletion, missing fields or a failure.
 */
package com.melvinia.beacon.internal.presentation.ui.message

import com.melvinia.beacon.agent.AgentsUi
import com.melvinia.beacon.agent.Attachment
import com.melvinia.beacon.agent.MissingFields
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.model.PreFilledForm

internal sealed class MessageResult : ViewState {
    data class MessageSent(val showPreviousMessages: Boolean) : MessageResult()
    /**
     * LoadError and FormError extend ViewState.ViewStateError, not MessageResult, so a when over
     * MessageResult does not cover them, and error is passed up instead of kept as a property.
     */
    class LoadError(error: Throwable) : ViewState.ViewStateError(error)
    class FormError(error: Throwable) : ViewState.ViewStateError(error)
    /**
     * A plain class, not data, so two instances compare by identity even with the same file name.
     */
    class AttachmentDeleted(val attachmentFileName: String) : MessageResult()

    data class FormValidationError(
        val missingFields: MissingFields
    ) : MessageResult()

    /**
     * customFieldValues defaults to a fresh mutable map for each instance, so it can change after
     * the Form is built, and copy() shares that same map.
     */
    data class Form(
        val agents: AgentsUi,
        val customFields: List<CustomField>,
        val contactFormConfigApi: ContactFormConfigApi,
        val attachments: Map<String, Attachment>,
        val missingFields: MissingFields,
        val formValid: Boolean,
        val prefill: PreFilledForm,
        val customFieldValues: MutableMap<Int, String> = mutableMapOf(),
        val isVisitor: Boolean
    ) : MessageResult()
}
