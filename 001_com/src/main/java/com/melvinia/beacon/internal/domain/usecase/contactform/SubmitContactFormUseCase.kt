package com.melvinia.beacon.internal.domain.usecase.contactform

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.validation.EmailValidator
import com.melvinia.beacon.form.model.FormFieldValues
import com.melvinia.beacon.form.model.MissingFields
import com.melvinia.beacon.form.model.PendingAttachment
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.emptyCustomFieldValue
import com.melvinia.beacon.internal.domain.usecase.conversation.AttachmentUploader
import com.melvinia.beacon.internal.domain.usecase.conversation.CreateConversationUseCase
import com.melvinia.beacon.internal.domain.usecase.conversation.UploadFailedException
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.message.ContactFormActions
import com.melvinia.beacon.internal.presentation.ui.message.state.ErrorState
import com.melvinia.beacon.internal.presentation.ui.message.state.FormInvalid
import com.melvinia.beacon.internal.presentation.ui.message.state.Processing
import com.melvinia.beacon.internal.presentation.ui.message.state.UploadFailed

/**
 * Handles the submission workflow for the contact form: validating the submitted
 * values, persisting contact information (when applicable), uploading attachments,
 * and delegating conversation creation to [CreateConversationUseCase].
 */
internal class SubmitContactFormUseCase(
    private val datastore: BeaconDatastore,
    private val createConversation: CreateConversationUseCase,
    private val attachmentUploader: AttachmentUploader,
    private val attachmentHelper: AttachmentHelper
) {

    suspend fun submitForm(
        action: ContactFormActions.SubmitContactForm,
        attachments: List<PendingAttachment>
    ): ViewState {
        val contactFormConfig = datastore.contactFormOptions

        val validationResult = validateForm(contactFormConfig, action.fieldValues)

        if (!validationResult.isValid) {
            // Returning here happens before any datastore write or upload, so an invalid form
            // changes nothing.
            return FormInvalid(missingFields = validationResult.missingFields)
        }

        return try {
            // Prefer the stored name, falling back to the submitted one
            val storedName = datastore.name ?: ""

            val providerEmail = action.fieldValues.email
            // A non-empty stored name wins over the submitted one; an empty stored name is treated
            // like null.
            val providerName = if (storedName.isNotEmpty()) storedName else action.fieldValues.name

            // Contact info is saved before uploading, so it stays saved even when an upload then
            // fails.
            persistContactInfo(
                email = providerEmail,
                name = providerName,
                shouldSaveEmail = !validationResult.missingFields.emailMissing,
                shouldSaveName = !validationResult.missingFields.nameMissing
            )

            // The uploaded IDs are set on action.fieldValues rather than passed separately, before
            // execute(action) runs.
            val fieldValues = action.fieldValues
            val uploadedAttachmentIds = uploadAttachments(attachments)

            // Store the uploaded attachment IDs on the submitted field values
            fieldValues.attachments = uploadedAttachmentIds

            when (val result = createConversation.execute(action)) {
                is Processing -> {
                    // The draft and staged attachments are cleared only when creation returns
                    // Processing; any other result leaves them in place.
                    clearContactFormDraft()
                    result
                }

                else -> result
            }
        } catch (e: Throwable) {
            // UploadFailedException maps to UploadFailed for the attachment it names; every other
            // error becomes ErrorState.
            when (e) {
                is UploadFailedException -> UploadFailed(e.details.attachment)
                else -> ErrorState(e)
            }
        }
    }

    private fun validateForm(
        contactFormConfig: ContactFormConfigApi,
        fieldValues: FormFieldValues
    ): FormValidationResult {
        val requiredCustomFields = getRequiredFilledFields(fieldValues.fields)

        // Name is required only when none is stored and the form shows it; email is checked only
        // for visitors; message is always required.
        val missingFields = MissingFields(
            nameMissing = (datastore.name ?: "").isEmpty() && contactFormConfig.showName && fieldValues.name.isBlank(),
            subjectMissing = contactFormConfig.showSubject && fieldValues.subject.isBlank(),
            messageMissing = fieldValues.message.isBlank(),
            emailMissing = datastore.isVisitor && !EmailValidator.isValid(fieldValues.email),
            customFieldsMissing = requiredCustomFields
        )

        return FormValidationResult(
            isValid = missingFields.isNoneMissing,
            missingFields = missingFields
        )
    }

    private fun getRequiredFilledFields(fields: Map<CustomField, CustomFieldValue>): List<CustomField> {
        // A required custom field counts as missing when its value is emptyCustomFieldValue or
        // blank text; optional fields never block submission.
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
        // Email is only written for visitors; for others only the name can be updated.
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

    internal suspend fun clearContactFormDraft() {
        datastore.clearContactFormDraft()
        attachmentHelper.clearAttachments()
    }

    /**
     * Uploads contact-form attachments and returns the IDs to include in message creation.
     */
    internal suspend fun uploadAttachments(attachments: List<PendingAttachment>): List<String> {
        return attachmentUploader.upload(
            attachments = attachments
        )
    }

    private data class FormValidationResult(
        val isValid: Boolean,
        val missingFields: MissingFields
    )
}
