/*
 * The user actions the message screen can send, as a sealed ViewAction hierarchy. Save and send
 * carry the whole FormFieldValues, while each validate case carries one field's value so that
 * field can be checked alone.
 */
package com.melvinia.beacon.internal.presentation.ui.message

import android.net.Uri
import com.melvinia.beacon.agent.FormFieldValues
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction

internal sealed class MessageIntent : ViewAction {
    object Cancel : MessageIntent()
    data class SaveForm(val formFieldValues: FormFieldValues) : MessageIntent()
    data class SendMessage(val formFieldValues: FormFieldValues) : MessageIntent()
    data class DeleteAttachment(val fileName: String) : MessageIntent()
    data class ValidateName(val name: String) : MessageIntent()
    data class ValidateEmail(val email: String) : MessageIntent()
    data class ValidateSubject(val subject: String) : MessageIntent()
    data class ValidateMessage(val message: String) : MessageIntent()
    /**
     * Pairs the CustomField with its value, since the value alone does not say which field it
     * belongs to.
     */
    data class ValidateCustomField(val field: CustomField, val value: CustomFieldValue) :
        MessageIntent()

    /**
     * Carries only the picked content Uri; nothing here reads the file.
     */
    data class AttachmentSelected(val fileUri: Uri) : MessageIntent()
    object Close : MessageIntent()
    object Retry : MessageIntent()
    object Back : MessageIntent()
    object Dismiss : MessageIntent()
}
