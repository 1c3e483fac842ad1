/*
 * Validates a submitted contact form and, if it passes, saves the sender's contact details,
 * uploads the attachments and starts a conversation. A failed check returns FormValidationError at
 * once, before anything is written or uploaded. On success the steps run in a fixed order: persist
 * name and email, upload attachments, write the returned IDs onto the submitted field values, then
 * call startConversation with the same action. The shared BeaconDatastore supplies the form
 * config, stored name and visitor flag, and receives the saved details.
 */
package com.melvinia.beacon.internal.domain.usecase.contactform

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.agent.Attachment
import com.melvinia.beacon.agent.FormFieldValues
import com.melvinia.beacon.agent.MissingFields
import com.melvinia.beacon.conversation.results.AttachmentException
import com.melvinia.beacon.conversation.results.AttachmentUploader
import com.melvinia.beacon.conversation.results.StartConversationUseCase
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.emptyCustomFieldValue
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.message.MessageIntent
import com.melvinia.beacon.internal.presentation.ui.message.MessageResult
import com.melvinia.beacon.utils.isValidEmail
import kotlin.coroutines.cancellation.CancellationException

/**
 * Handles the submission workflow for the contact form: validating the submitted
 * values, persisting contact information (when applicable), uploading attachments,
 * and delegating conversation creation to [StartConversationUseCase].
 */
internal class SubmitContactFormUseCase(
    private val datastore: BeaconDatastore,
    private val createConversation: StartConversationUseCase,
    private val attachmentUploader: AttachmentUploader,
    private val attachmentHelper: AttachmentHelper
) {

    suspend fun submitForm(
        action: MessageIntent.SendMessage,
        attachments: List<Attachment>
    ): ViewState {
        val contactFormConfig = datastore.contactFormOptions

        // Validation reads the stored name too, so a non-empty datastore.name stops a blank
        // submitted name from being reported as missing.
        val validationResult = validateForm(contactFormConfig, action.formFieldValues)

        if (!validationResult.isValid) {
            return MessageResult.FormValidationError(missingFields = validationResult.missingFields)
        }

        return try {
            // Prefer the stored name, falling back to the submitted one
            val storedName = datastore.name ?: ""

            val providerEmail = action.formFieldValues.email
            // For example, a stored "Ana" and a submitted "Bo" give "Ana", which is then saved
            // back unchanged.
            val providerName = if (storedName.isNotEmpty()) storedName else action.formFieldValues.name

            // The save flags are the inverse of the missing flags. For signed-in users
            // emailMissing is always false, but persistContactInfo still ignores the email for
            // them.
            persistContactInfo(
                email = providerEmail,
                name = providerName,
                shouldSaveEmail = !validationResult.missingFields.emailMissing,
                shouldSaveName = !validationResult.missingFields.nameMissing
            )

            // The uploaded IDs are set on action.formFieldValues rather than passed separately, before
            // startConversation(action) runs.
            val fieldValues = action.formFieldValues
            // Contact details are already saved at this point, so they stay stored even if the
            // upload throws.
            val uploadedAttachmentIds = uploadAttachments(attachments)

            // Store the uploaded attachment IDs on the submitted field values
            fieldValues.attachments = uploadedAttachmentIds

            when (val result = createConversation.startConversation(action)) {
                is MessageResult.MessageSent -> {
                    // The draft and staged attachments are cleared only when creation returns
                    // MessageSent; any other result leaves them in place.
                    clearContactFormDraft()
                    result
                }

                else -> result
            }
        } catch (e: Throwable) {
            // Cancellation is rethrown; AttachmentException maps to AttachmentDeleted for the
            // attachment it names; every other error becomes FormError.
            when (e) {
                is CancellationException -> throw e
                is AttachmentException -> MessageResult.AttachmentDeleted(e.attachment.nameWithExtension)
                else -> MessageResult.FormError(e)
            }
        }
    }

    private fun validateForm(
        contactFormConfig: ContactFormConfigApi,
        fieldValues: FormFieldValues
    ): FormValidationResult {
        // Only required custom fields with an empty or blank value are collected here, despite the
        // method's name.
        val requiredCustomFields = getRequiredFilledFields(fieldValues.fields)

        // The message is always required. Name and subject are checked only when the config shows
        // them, and email only for visitors, where it must pass isValidEmail rather than merely be
        // non-blank.
        val missingFields = MissingFields(
            nameMissing = (datastore.name ?: "").isEmpty() && contactFormConfig.showName && fieldValues.name.isBlank(),
            subjectMissing = contactFormConfig.showSubject && fieldValues.subject.isBlank(),
            messageMissing = fieldValues.message.isBlank(),
            emailMissing = datastore.isVisitor && !fieldValues.email.isValidEmail(),
            missingRequiredCustomFields = requiredCustomFields
        )

        return FormValidationResult(
            isValid = missingFields.isEmpty(),
            missingFields = missingFields
        )
    }

    private fun getRequiredFilledFields(fields: Map<CustomField, CustomFieldValue>): List<CustomField> {
        // For example, a required field holding "  " or emptyCustomFieldValue is returned, while
        // an optional blank field is dropped by the key filter.
        return fields
            .filterValues { customField ->
                customField == emptyCustomFieldValue || customField.value.isBlank()
            }
            .filter { it.key.required }
            .keys.toList()
    }

    private fun persistContactInfo(
        email: String,
        name: String,
        shouldSaveEmail: Boolean,
        shouldSaveName: Boolean
    ) {
        // Visitors may store both email and name. Other users store only the name.
        if (datastore.isVisitor) {
            if (shouldSaveEmail) {
                datastore.email = email
            }
            if (shouldSaveName) {
                datastore.name = name
            }
        } else if (shouldSaveName) {
            datastore.name = name
        }
    }

    /**
     * This clears both the persisted draft and the cached attachment files, so a later form starts
     * empty. It is internal, so other callers can reset the draft without sending.
     */
    internal suspend fun clearContactFormDraft() {
        datastore.clearContactFormDraft()
        attachmentHelper.clearCache()
    }

    /**
     * Uploads contact-form attachments and returns the IDs to include in message creation.
     */
    internal suspend fun uploadAttachments(attachments: List<Attachment>): List<String> {
        return attachmentUploader.uploadAttachments(
            attachments = attachments
        )
    }

    /**
     * Pairs the overall verdict with the per-field flags, so the caller can return them as
     * FormValidationError.
     */
    private data class FormValidationResult(
        val isValid: Boolean,
        val missingFields: MissingFields
    )
}
