package com.melvinia.beacon.internal.presentation.ui.message

import android.net.Uri
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.sdk.common.util.EmailValidator
import com.melvinia.beacon.form.model.MissingFields
import com.melvinia.beacon.form.model.PendingAttachment
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.AttachmentUploadException
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.emptyCustomFieldValue
import com.melvinia.beacon.internal.domain.usecase.contactform.ContactFormPrefillUseCase
import com.melvinia.beacon.internal.domain.usecase.contactform.SubmitContactFormUseCase
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent.None
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState.HiddenState
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState.LoadingState
import com.melvinia.beacon.internal.presentation.ui.message.ContactFormActions.SaveDraft
import com.melvinia.beacon.internal.presentation.ui.message.ContactFormActions.SubmitContactForm
import com.melvinia.beacon.internal.presentation.ui.message.ContactFormEvent.AttachmentUploadError
import com.melvinia.beacon.internal.presentation.ui.message.ContactFormEvent.HidePreviousMessages
import com.melvinia.beacon.internal.presentation.ui.message.ContactFormEvent.ShowPreviousMessages
import com.melvinia.beacon.internal.presentation.ui.message.ContactFormEvent.SubmitDisabled
import com.melvinia.beacon.internal.presentation.ui.message.ContactFormEvent.SubmitEnabled
import com.melvinia.beacon.internal.presentation.ui.message.ContactFormState.ContactFormReady
import com.melvinia.beacon.internal.presentation.ui.message.ContactFormState.Processing
import com.melvinia.beacon.sdk.ui.home.HomeActions.SaveEmail
import com.melvinia.beacon.model.PreFilledForm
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
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

    /**
     * Any exception that escapes a coroutine launched on scope ends up here as LoadFailed,
     * including submit failures and upload errors other than AttachmentUploadException.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        postStateAsync(ContactFormState.LoadFailed(throwable))
    }
    /**
     * GlobalScope is not tied to this reducer, so launched jobs keep running and posting after the
     * reducer is no longer used.
     */
    private val scope = GlobalScope + exceptionHandler
    /**
     * This is set only by a successful loadForm. Any handler that reads it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var form: ContactFormReady

    private fun updatePreviousMessagesState() {
        if (datastore.enablePreviousMessages) {
            sendEventAsync(ShowPreviousMessages)
        } else {
            sendEventAsync(HidePreviousMessages)
        }
    }

    private fun updateSubmitState() {
        if (isCustomFieldsFull()) {
            sendEventAsync(SubmitEnabled)
        } else {
            sendEventAsync(SubmitDisabled)
        }
    }

    private fun uploadAttachment(
        uri: Uri
    ) {
        scope.launch(ioContext) {
            try {
                val attachment = attachmentHelper.uploadAttachment(uri)
                // This runs on ioContext, so the form is read and reassigned off uiContext.
                addAttachment(attachment)
            } catch (exception: AttachmentUploadException) {
                // Only AttachmentUploadException becomes an event. Any other failure reaches
                // exceptionHandler and replaces the screen with LoadFailed.
                sendEventAsync(AttachmentUploadError(exception))
            }
        }
    }

    private fun addAttachment(
        attachment: PendingAttachment
    ) {
        // The map is copied and then replaced rather than changed in place, so a state posted
        // earlier keeps its own map.
        val attachments = form.attachments.toMutableMap()
        // An attachment with an id already present replaces the old entry instead of adding a
        // second one.
        attachments[attachment.id] = attachment
        form = form.copy(attachments = attachments)
        postStateAsync(form)
    }

    private fun isCustomFieldsFull(): Boolean {
        return form.attachments.size == 3
    }

    private fun removeAttachment(id: String) {
        val attachments = form.attachments.toMutableMap()
        attachments.remove(id)
        form = form.copy(attachments = attachments)
        postStateAsync(form)
    }

    private fun setState(missingFields: MissingFields) {
        // Submit is enabled only when no field is missing.
        form = form.copy(
            missingFields = missingFields,
            submitEnabled = missingFields.isNoneMissing
        )
        postStateAsync(form)
    }

    private fun updateFormWithSubmitFlag(
        submitEnabled: Boolean,
        missingFields: MissingFields
    ) {
        form = form.copy(
            missingFields = missingFields,
            submitEnabled = submitEnabled
        )
        postStateAsync(form)
    }

    private fun loadForm() {
        // A loaded form is reused on LoadForm and Retry, so the draft is resolved only until it
        // first succeeds, and edits since then survive a reload.
        if (::form.isInitialized) {
            postStateAsync(form)
        } else {
            scope.launch(uiContext) {
                try {
                    postStateAsync(LoadingState)
                    // The form is assigned only on success. After a failure it stays
                    // uninitialized, so Retry loads again.
                    form = withContext(ioContext) {
                        loadMessageFormUseCase.resolveContactFormDraft()
                    }
                    postStateAsync(form)
                } catch (error: Throwable) {
                    postStateAsync(ContactFormState.LoadFailed(error))
                }
            }
        }
    }

    private fun sendMessage(action: SubmitContactForm) {
        scope.launch(uiContext) {
            postStateAsync(LoadingState)
            val updatedForm = withContext(ioContext) {
                // Attachments are passed as a list of the map's values, in the map's iteration
                // order.
                sendMessageUseCase.submitForm(action, form.attachments.values.toList())
            }

            // On FormInvalid the current form stays on screen with the missing fields flagged. Any
            // other result replaces the state.
            when (updatedForm) {
                is ContactFormState.FormInvalid -> setState(updatedForm.missingFields)
                else -> postStateAsync(updatedForm)
            }
        }
    }

    private fun saveContactFormDraft(action: SaveDraft) {
        // No draft is written while the state is Processing.
        if (currentState !is Processing) {
            datastore.contactFormDraft = PreFilledForm(
                action.form.name,
                action.form.email,
                action.form.subject,
                action.form.message,
                action.form.customFields,
                action.form.attachments
            )
        }
    }

    private fun onNameChanged(name: String) {
        // The name counts as missing only when the form shows a name field. Blank means empty or
        // whitespace only.
        val shouldDisplayMissingNameError = form.config.showName && name.isBlank()
        val missingFields = form.missingFields.copy(
            nameMissing = shouldDisplayMissingNameError
        )
        updateFormWithSubmitFlag(missingFields.isNoneMissing, missingFields)
    }

    private fun onSubjectChanged(subject: String) {
        val shouldDisplayMissingSubjectError = form.config.showSubject && subject.isBlank()
        val missingFields = form.missingFields.copy(
            subjectMissing = shouldDisplayMissingSubjectError
        )
        updateFormWithSubmitFlag(missingFields.isNoneMissing, missingFields)
    }

    private fun onMessageChanged(message: String) {
        // A blank message is always flagged, whatever the config.
        val missingFields = form.missingFields.copy(
            messageMissing = message.isBlank()
        )
        updateFormWithSubmitFlag(missingFields.isNoneMissing, missingFields)
    }

    private fun onEmailChanged(email: String) {
        // If the user already has an email stored, this field is never missing, whatever is typed.
        val isMissing = !datastore.userHasEmail() && !EmailValidator.isValid(email)
        val missingFields = form.missingFields.copy(emailMissing = isMissing)
        updateFormWithSubmitFlag(missingFields.isNoneMissing, missingFields)
    }

    private fun onCustomFieldChanged(
        field: CustomField,
        value: CustomFieldValue
    ) {
        storeCustomFieldValue(field, value)
        val isValid = isCustomFieldValid(field, value)

        var currentMissingField: CustomField? = null
        // The match is by id, so a field object that is not equal to the stored one is still
        // found.
        for (missingField in form.missingFields.missingRequiredCustomFields) {
            if (missingField.id == field.id) {
                currentMissingField = missingField
                break
            }
        }

        // This stays null when validity did not change, and the current missingFields is reused.
        var updatedMissingFields: MissingFields? = null
        // A valid field is removed from the list if present, and an invalid one is added only if
        // absent, so this path never adds an id twice.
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

        val isFormValid = form.missingFields.isNoneMissing
        updateFormWithSubmitFlag(isFormValid, updatedMissingFields ?: form.missingFields)
    }

    private fun storeCustomFieldValue(
        customField: CustomField,
        value: CustomFieldValue
    ) {
        // This writes directly into the form's map and posts nothing. The caller posts the state
        // afterwards.
        form.customFieldValues[customField.id] = value.value
    }

    private fun isCustomFieldValid(
        customField: CustomField,
        value: CustomFieldValue
    ): Boolean {
        return when {
            // A value counts as filled only if it is not the shared empty value and its text is
            // non-empty. Otherwise it is valid only when the field is optional.
            value != emptyCustomFieldValue && value.value.isNotEmpty() -> true
            else -> !customField.required
        }
    }

    private fun saveEmail(email: String) {
        // An invalid email is ignored without feedback, and the datastore keeps its previous
        // value.
        if (EmailValidator.isValid(email)) {
            datastore.email = email
        }
    }

    override fun reduce(
        action: ViewAction,
        previousState: ViewState
    ) {
        // Any action not listed here hides the screen.
        when (action) {
            is ContactFormActions.Initialize -> sendEventAsync(None)
            is ContactFormActions.UploadAttachment ->
                uploadAttachment(action.uri)
            is ContactFormActions.ValidateSubmit -> updateSubmitState()
            is ContactFormActions.RemoveAttachment -> removeAttachment(action.id)
            is ContactFormActions.LoadForm,
            is ContactFormActions.Retry ->
                loadForm()
            is ContactFormActions.SubmitContactForm -> sendMessage(action)
            is ContactFormActions.NameChanged -> onNameChanged(action.name)
            is ContactFormActions.SubjectChanged -> onSubjectChanged(action.subject)
            is ContactFormActions.MessageChanged -> onMessageChanged(action.message)
            is ContactFormActions.EmailChanged -> onEmailChanged(action.email)
            is ContactFormActions.CustomFieldChanged ->
                onCustomFieldChanged(action.field, action.value)
            is SaveDraft -> saveContactFormDraft(action)
            is ContactFormActions.PreviousMessagesChanged -> updatePreviousMessagesState()
            is SaveEmail -> saveEmail(action.email)
            else -> postStateAsync(HiddenState)
        }
    }
}
