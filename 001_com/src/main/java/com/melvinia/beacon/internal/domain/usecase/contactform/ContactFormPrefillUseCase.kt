package com.melvinia.beacon.internal.domain.usecase.contactform

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.domain.repository.ContactFormRepository
import com.melvinia.beacon.internal.domain.usecase.attachment.ResolveUrisToAttachmentUseCase
import com.melvinia.beacon.form.model.AgentAvatarMapper
import com.melvinia.beacon.form.model.ConversationMetadataFactory
import com.melvinia.beacon.form.model.PendingAttachment
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.presentation.ui.message.state.ContactFormReady
import com.melvinia.beacon.model.EMPTY_PREFILLED_FORM
import com.melvinia.beacon.model.PreFilledForm

/**
 * Handles the data-prefill workflow for the contact form: loading agents,
 * custom fields, resolving the appropriate contact form draft, and restoring
 * staged attachments back into [PendingAttachment] records.
 */
internal class ContactFormPrefillUseCase(
    private val datastore: BeaconDatastore,
    private val repository: ContactFormRepository,
    private val resolveUrisToAttachmentUseCase: ResolveUrisToAttachmentUseCase
) {

    /**
     * Builds the initial [ContactFormReady] state by loading all info asynchronously and returning
     * the result. This guarantees any asynchronous operations are complete before returning a result.
     */
    suspend fun buildContactFormState(): ContactFormReady {
        val agents = AgentAvatarMapper.map(repository.getAgents())

        // Determine which draft to use
        val contactFormDraft = resolveContactFormDraft()

        // Build the pending attachments map from the draft
        val pendingAttachments = buildAttachmentMap(contactFormDraft)

        // The draft's custom field values decide which fields are hidden when prefilled fields are
        // not shown.
        val customFields = fetchCustomFields(contactFormDraft.customFieldValues)

        return ContactFormReady(
            agents = agents,
            customFields = customFields,
            customFieldsConfig = datastore.contactFormOptions,
            pendingAttachments = pendingAttachments,
            conversationMetadata = ConversationMetadataFactory.create(),
            isProcessed = false,
            prefillData = contactFormDraft,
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
    ): Map<String, PendingAttachment> {
        val attachmentMap = mutableMapOf<String, PendingAttachment>()
        // A draft without attachments skips resolution and yields an empty map.
        if (draft.attachments.isNotEmpty()) {
            val attachmentsToLoad = resolveUrisToAttachmentUseCase.resolve(draft.attachments)

            attachmentsToLoad.forEachIndexed { index, attachment ->
                // Only the first 3 attachments, each smaller than 10 MB
                if (index < 3 && attachment.file.size < 10_000_000L) {
                    // Entries are keyed by id, so a repeated id replaces the earlier entry.
                    attachmentMap[attachment.id] = attachment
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
