package com.melvinia.beacon.internal.domain.usecase.contactform

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.agent.Attachment
import com.melvinia.beacon.agent.MissingFields
import com.melvinia.beacon.agent.toAgentsUi
import com.melvinia.beacon.api.BeaconApi
import com.melvinia.beacon.attachment.download.UriAttachmentResolver
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.presentation.ui.message.MessageResult
import com.melvinia.beacon.model.EMPTY_PREFILLED_FORM
import com.melvinia.beacon.model.PreFilledForm

/**
 * Handles the data-prefill workflow for the contact form: loading agents,
 * custom fields, resolving the appropriate contact form draft, and restoring
 * staged attachments back into [Attachment] records.
 */
internal class ContactFormPrefillUseCase(
    private val datastore: BeaconDatastore,
    private val repository: BeaconApi,
    private val resolveUrisToAttachmentUseCase: UriAttachmentResolver
) {

    /**
     * Builds the initial [MessageResult.Form] state by loading all info asynchronously and returning
     * the result. This guarantees any asynchronous operations are complete before returning a result.
     */
    suspend fun buildContactFormState(): MessageResult.Form {
        val agents = repository.getAgents().toAgentsUi()

        // Determine which draft to use
        val contactFormDraft = resolveContactFormDraft()

        // Build the pending attachments map from the draft
        val pendingAttachments = buildAttachmentMap(contactFormDraft)

        // The draft's custom field values decide which fields are hidden when prefilled fields are
        // not shown.
        val customFields = fetchCustomFields(contactFormDraft.customFieldValues)

        return MessageResult.Form(
            agents = agents,
            customFields = customFields,
            contactFormConfigApi = datastore.contactFormOptions,
            attachments = pendingAttachments,
            missingFields = MissingFields(
                nameMissing = false,
                subjectMissing = false,
                messageMissing = false,
                emailMissing = false,
                missingRequiredCustomFields = emptyList()
            ),
            formValid = false,
            prefill = contactFormDraft,
            customFieldValues = contactFormDraft.customFieldValues.toMutableMap(),
            isVisitor = datastore.isVisitor
        )
    }

    internal suspend fun fetchCustomFields(
        prefilled: Map<Int, String>
    ): List<CustomField> {
        val customFields = repository.getCustomFields()

        // Fields are only ever hidden here, never unhidden; with showPrefilledCustomFields on, the
        // list passes through untouched.
        return if (!datastore.showPrefilledCustomFields) {
            customFields.hidePrefilledFields(prefilled)
        } else {
            customFields
        }
    }

    private fun List<CustomField>.hidePrefilledFields(
        prefilled: Map<Int, String>
    ) = map { field ->
        if (field.isValidPrefilledValue(prefilled)) {
            // The field objects are changed in place, so the mapped list holds the same instances
            // with hidden set.
            field.hidden = true
        }

        field
    }

    private fun buildAttachmentMap(
        draft: PreFilledForm
    ): Map<String, Attachment> {
        val attachmentMap = mutableMapOf<String, Attachment>()
        // A draft without attachments skips resolution and yields an empty map.
        if (draft.attachments.isNotEmpty()) {
            val attachmentsToLoad = resolveUrisToAttachmentUseCase.createAttachments(draft.attachments)

            attachmentsToLoad.forEachIndexed { index, attachment ->
                // Only the first 3 attachments, each smaller than 10 MB
                if (index < 3 && attachment.documentFileCompat.size < 10_000_000L) {
                    // Entries are keyed by file name, so a repeated name replaces the earlier entry.
                    attachmentMap[attachment.nameWithExtension] = attachment
                }
            }
        }
        return attachmentMap
    }

    private fun resolveContactFormDraft(): PreFilledForm = when {
        // A saved draft wins over preFilledForm; a form equal to EMPTY_PREFILLED_FORM counts as
        // absent.
        datastore.contactFormDraft != EMPTY_PREFILLED_FORM -> datastore.contactFormDraft
        datastore.preFilledForm != EMPTY_PREFILLED_FORM -> datastore.preFilledForm
        else -> EMPTY_PREFILLED_FORM
    }
}
