/*
 * Turns the message screen's view actions into posted view states and one-off view events.
 * dispatchAction routes each action to a handler, and most handlers copy the cached form, reassign
 * it and post it. The form is built once by the prefill use case on ioContext and kept for later
 * actions. Every handler that reads the form needs that load to have finished first. Attachment
 * preparation and submission run on ioContext and hand their results back on uiContext, while the
 * datastore receives a draft of the entered values on each save action.
 */
package com.melvinia.beacon.internal.presentation.ui.message

import android.net.Uri
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.agent.Attachment
import com.melvinia.beacon.agent.MissingFields
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.AttachmentUploadException
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.emptyCustomFieldValue
import com.melvinia.beacon.internal.domain.usecase.contactform.ContactFormPrefillUseCase
import com.melvinia.beacon.internal.domain.usecase.contactform.SubmitContactFormUseCase
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction
import com.melvinia.beacon.internal.presentation.mvi.legacy.LegacyEvent.NoEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState.Empty
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState.Loading
import com.melvinia.beacon.internal.presentation.ui.message.MessageIntent.SaveForm
import com.melvinia.beacon.internal.presentation.ui.message.MessageIntent.SendMessage
import com.melvinia.beacon.internal.presentation.ui.message.MessageEvent.AttachmentErrorEvent
import com.melvinia.beacon.internal.presentation.ui.message.MessageResult.Form
import com.melvinia.beacon.internal.presentation.ui.message.MessageResult.MessageSent
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.utils.isValidEmail
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext

internal class SendMessageReducer(
    private val datastore: BeaconDatastore,
    private val loadMessageFormUseCase: ContactFormPrefillUseCase,
    private val sendMessageUseCase: SubmitContactFormUseCase,
    private val attachmentHelper: AttachmentHelper,
    private val stringResolver: BeaconStrings,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

    /**
     * Any exception not caught inside a coroutine launched on scope ends up here and is shown as a
     * LoadError state. Examples are a failing submit, or an attachment error that is not an
     * AttachmentUploadException.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        postViewState(MessageResult.LoadError(throwable))
    }
    /**
     * Coroutines launched here belong to no lifecycle, so nothing in this class cancels them.
     */
    private val scope = GlobalScope + exceptionHandler
    /**
     * Set only by loadForm. Reading it before that load completes throws
     * UninitializedPropertyAccessException, which applies to each attachment, validation and
     * submit handler.
     */
    private lateinit var form: Form

    /**
     * The event posted depends only on the enablePreviousMessages flag: Dismiss when it is true,
     * Retry otherwise.
     */
    private fun updatePreviousMessagesState() {
        if (datastore.enablePreviousMessages) {
            postViewEvent(MessageEvent.Dismiss)
        } else {
            postViewEvent(MessageEvent.Retry)
        }
    }

    /**
     * Stops the picker from opening at the attachment limit by posting an error event with the
     * localized limit message. Below the limit it posts the Back event.
     */
    private fun onAttachmentClick() {
        if (isAttachmentsFull()) {
            postViewEvent(AttachmentErrorEvent(AttachmentUploadException(stringResolver.attachmentLimitMessage(), null)))
        } else {
            postViewEvent(MessageEvent.Back)
        }
    }

    private fun uploadAttachment(
        uri: Uri
    ) {
        // Preparation runs on ioContext. Only the form update switches to uiContext.
        scope.launch(ioContext) {
            try {
                val attachment = attachmentHelper.prepareAttachment(uri)
                // The form is read and reassigned on uiContext, like every other form change.
                withContext(uiContext) {
                    addAttachment(attachment)
                }
            } catch (exception: AttachmentUploadException) {
                // This error event is posted from the IO coroutine. Only AttachmentUploadException
                // is caught here.
                postViewEvent(AttachmentErrorEvent(exception))
            }
        }
    }

    private fun addAttachment(
        attachment: Attachment
    ) {
        val attachments = form.attachments.toMutableMap()
        // An attachment with a file name already present replaces the old entry instead of adding
        // a second one.
        attachments[attachment.nameWithExtension] = attachment
        form = form.copy(attachments = attachments)
        postViewState(form)
    }

    /**
     * The limit is exactly three entries. Because addAttachment replaces entries with the same
     * name, re-adding an existing file never raises the count.
     */
    private fun isAttachmentsFull(): Boolean {
        return form.attachments.size == 3
    }

    /**
     * Removal is by file name, the same key addAttachment uses. An unknown name leaves the map
     * unchanged, but the form is still reassigned and posted.
     */
    private fun removeAttachment(fileName: String) {
        val attachments = form.attachments.toMutableMap()
        attachments.remove(fileName)
        form = form.copy(attachments = attachments)
        postViewState(form)
    }

    /**
     * The form counts as valid only when no field is missing.
     */
    private fun setState(missingFields: MissingFields) {
        form = form.copy(
            missingFields = missingFields,
            formValid = missingFields.isEmpty()
        )
        postViewState(form)
    }

    /**
     * Every caller passes missingFields.isEmpty() as submitEnabled, so formValid always matches
     * the missing-field set.
     */
    private fun updateFormWithSubmitFlag(
        submitEnabled: Boolean,
        missingFields: MissingFields
    ) {
        form = form.copy(
            missingFields = missingFields,
            formValid = submitEnabled
        )
        postViewState(form)
    }

    /**
     * A cached form is reposted at once without calling the use case again. Only the first call,
     * or a call after a failed load, builds a new one.
     */
    private fun loadForm() {
        if (::form.isInitialized) {
            postViewState(form)
        } else {
            scope.launch(uiContext) {
                try {
                    postViewState(Loading)
                    form = withContext(ioContext) {
                        loadMessageFormUseCase.buildContactFormState()
                    }
                    postViewState(form)
                } catch (error: Throwable) {
                    postViewState(MessageResult.LoadError(error))
                }
            }
        }
    }

    /**
     * Only the current attachments are passed next to the action. The form is reassigned only on a
     * FormValidationError result, through setState.
     */
    private fun sendMessage(action: SendMessage) {
        scope.launch(uiContext) {
            postViewState(Loading)
            val updatedForm = withContext(ioContext) {
                // An exception thrown here is not caught in this method. It goes to
                // exceptionHandler, which posts a LoadError.
                sendMessageUseCase.submitForm(action, form.attachments.values.toList())
            }

            // On FormValidationError the current form stays on screen with the missing fields
            // flagged. Any other result replaces the state.
            when (updatedForm) {
                is MessageResult.FormValidationError -> setState(updatedForm.missingFields)
                else -> postViewState(updatedForm)
            }
        }
    }

    private fun saveContactFormDraft(action: SaveForm) {
        // No draft is written once the message is sent.
        if (currentState !is MessageSent) {
            datastore.contactFormDraft = PreFilledForm(
                name = action.formFieldValues.name,
                email = action.formFieldValues.email,
                subject = action.formFieldValues.subject,
                message = action.formFieldValues.message,
                customFieldValues = action.formFieldValues.toCustomFieldMap().toMutableMap(),
                attachments = action.formFieldValues.attachments
            )
        }
    }

    private fun onNameChanged(name: String) {
        // Name only counts as missing when the config shows the name field. A hidden field with a
        // blank value is never flagged.
        val shouldDisplayMissingNameError = form.contactFormConfigApi.showName && name.isBlank()
        val missingFields = form.missingFields.copy(
            nameMissing = shouldDisplayMissingNameError
        )
        updateFormWithSubmitFlag(missingFields.isEmpty(), missingFields)
    }

    private fun onSubjectChanged(subject: String) {
        val shouldDisplayMissingSubjectError = form.contactFormConfigApi.showSubject && subject.isBlank()
        val missingFields = form.missingFields.copy(
            subjectMissing = shouldDisplayMissingSubjectError
        )
        updateFormWithSubmitFlag(missingFields.isEmpty(), missingFields)
    }

    /**
     * The message is always required, unlike name and subject, and a whitespace-only message
     * counts as missing.
     */
    private fun onMessageChanged(message: String) {
        val missingFields = form.missingFields.copy(
            messageMissing = message.isBlank()
        )
        updateFormWithSubmitFlag(missingFields.isEmpty(), missingFields)
    }

    private fun onEmailChanged(email: String) {
        // A stored user email makes any typed value acceptable. Without one, the typed email must
        // pass isValidEmail, so an empty string is flagged.
        val isMissing = !datastore.userHasEmail() && !email.isValidEmail()
        val missingFields = form.missingFields.copy(emailMissing = isMissing)
        updateFormWithSubmitFlag(missingFields.isEmpty(), missingFields)
    }

    private fun onCustomFieldChanged(
        field: CustomField,
        value: CustomFieldValue
    ) {
        // The value is stored before validation, so an invalid entry is still kept in the form.
        storeCustomFieldValue(field, value)
        val isValid = isCustomFieldValid(field, value)

        var currentMissingField: CustomField? = null
        // Entries are matched by id, not by equality, so a field object that differs but has the
        // same id is treated as already listed.
        for (missingField in form.missingFields.missingRequiredCustomFields) {
            if (missingField.id == field.id) {
                currentMissingField = missingField
                break
            }
        }

        // This stays null when nothing changes, for example a valid field not in the list or an
        // invalid field already listed. The fallback below then reuses the current missing fields.
        // For example, an invalid field with id 5 that is not listed is appended, and once it
        // becomes valid it is removed again.
        var updatedMissingFields: MissingFields? = null
        if (isValid) {
            if (currentMissingField != null) {
                val newList = form.missingFields.missingRequiredCustomFields.toMutableList()
                newList.remove(currentMissingField)
                updatedMissingFields = form.missingFields.copy(missingRequiredCustomFields = newList)
            }
        } else {
            if (currentMissingField == null) {
                val newList = form.missingFields.missingRequiredCustomFields.toMutableList()
                newList.add(field)
                updatedMissingFields = form.missingFields.copy(
                    missingRequiredCustomFields = newList
                )
            }
        }

        val isFormValid = (updatedMissingFields ?: form.missingFields).isEmpty()
        updateFormWithSubmitFlag(isFormValid, updatedMissingFields ?: form.missingFields)
    }

    private fun storeCustomFieldValue(
        customField: CustomField,
        value: CustomFieldValue
    ) {
        // The form's map is changed in place and no state is posted. The value appears on screen
        // with the next posted form.
        form.customFieldValues[customField.id] = value.value
    }

    private fun isCustomFieldValid(
        customField: CustomField,
        value: CustomFieldValue
    ): Boolean {
        // A non-empty value is valid whatever the field's settings. An empty value is valid only
        // for an optional field, so a required field with "" returns false and an optional one
        // returns true.
        return when {
            value != emptyCustomFieldValue && value.value.isNotEmpty() -> true
            else -> !customField.required
        }
    }

    /**
     * The currentState parameter is not used by any branch. saveContactFormDraft reads the
     * reducer's own current state instead.
     */
    override fun dispatchAction(
        action: ViewAction,
        currentState: ViewState
    ) {
        when (action) {
            // Sent after every activity result
            is MessageIntent.Cancel -> postViewEvent(NoEvent.INSTANCE)
            is MessageIntent.AttachmentSelected ->
                uploadAttachment(action.fileUri)
            // The attachment button of the bottom bar
            is MessageIntent.Back -> onAttachmentClick()
            is MessageIntent.DeleteAttachment -> removeAttachment(action.fileName)
            is MessageIntent.Close,
            is MessageIntent.Retry ->
                loadForm()
            is MessageIntent.SendMessage -> sendMessage(action)
            is MessageIntent.ValidateName -> onNameChanged(action.name)
            is MessageIntent.ValidateSubject -> onSubjectChanged(action.subject)
            is MessageIntent.ValidateMessage -> onMessageChanged(action.message)
            is MessageIntent.ValidateEmail -> onEmailChanged(action.email)
            is MessageIntent.ValidateCustomField ->
                onCustomFieldChanged(action.field, action.value)
            is SaveForm -> saveContactFormDraft(action)
            // The return button shown once the message is sent
            is MessageIntent.Dismiss -> updatePreviousMessagesState()
            else -> postViewState(Empty)
        }
    }
}
