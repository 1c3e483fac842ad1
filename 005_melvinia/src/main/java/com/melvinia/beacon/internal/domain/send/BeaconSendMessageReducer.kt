/*
 * Turns send-message screen actions into view states and one-shot events, which it publishes
 * through two LiveData streams with postValue. reduce sends each action to a handler. The form is
 * built once, by fetching avatars and then custom fields on the io context and reading the form
 * options from the datastore, and is cached in form. The attachment, validation and send handlers
 * all copy that cached form and push the copy, so loadForm (or setForm in tests) must have run
 * before them. Sending validates the fields first, then either calls the conversation use case or
 * pushes the form back with its missing fields marked.
 */
package com.melvinia.beacon.internal.domain.send

import android.arch.lifecycle.MutableLiveData
import android.support.annotation.VisibleForTesting

import com.melvinia.beacon.Beacon
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.extensions.isValidForEmail
import com.melvinia.beacon.internal.data.InternalRepository
import com.melvinia.beacon.internal.domain.attachments.BeaconAttachmentsReducer
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.model.emptyCustomFieldValue
import com.melvinia.beacon.internal.store.Actions
import com.melvinia.beacon.internal.store.AttachmentAction
import com.melvinia.beacon.internal.store.AttachmentState
import com.melvinia.beacon.internal.store.AttachmentsViewState
import com.melvinia.beacon.internal.store.BeaconAction
import com.melvinia.beacon.internal.store.BeaconEvent
import com.melvinia.beacon.internal.store.BeaconViewState
import com.melvinia.beacon.internal.store.BeaconViewStateReducer
import com.melvinia.beacon.internal.store.FormFieldValues
import com.melvinia.beacon.internal.store.MissingFields
import com.melvinia.beacon.internal.store.SendMessageAction
import com.melvinia.beacon.internal.store.SendMessageViewState
import com.melvinia.beacon.internal.store.SingleLiveEvent
import com.melvinia.beacon.internal.store.emptyMissingFields

import kotlin.coroutines.experimental.CoroutineContext

import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch

/**
 * Both coroutine contexts can be swapped, so tests can run launch and async without the UI thread
 * or CommonPool.
 */
internal class BeaconSendMessageReducer(
    private val datastore: BeaconDatastore,
    private val attachmentReducer: BeaconAttachmentsReducer,
    private val repository: InternalRepository,
    private val createConversation: CreateConversationUseCase,
    private val uiContext: CoroutineContext = UI,
    private val ioContext: CoroutineContext = CommonPool
) : BeaconViewStateReducer {

    /**
     * Holds the latest form state. Reading it before loadForm or setForm has assigned it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var form: SendMessageViewState.Form

    private val stateStream = MutableLiveData<BeaconViewState>()
    private val eventStream = SingleLiveEvent<BeaconEvent>()

    @VisibleForTesting fun setForm(testForm: SendMessageViewState.Form) {
        form = testForm
    }

    // region - LiveData Reactive State/Events Streams
    override fun subscribeToViewStates(): MutableLiveData<BeaconViewState> = stateStream
    override fun subscribeToEvents(): SingleLiveEvent<BeaconEvent> = eventStream

    /**
     * postValue may be called from any thread. If several values are posted before the main thread
     * dispatches them, observers only receive the last one.
     */
    override fun pushState(viewState: BeaconViewState) = stateStream.postValue(viewState)
    override fun pushEvent(viewState: BeaconEvent) = eventStream.postValue(viewState)
    // endregion

    override fun reduce(action: BeaconAction, previousState: BeaconViewState) {
        // Any action not listed here resets the screen to BeaconViewState.Empty.
        when (action) {
            is SendMessageAction.Cleanup -> pushEvent(BeaconEvent.Idle)
            is SendMessageAction.SelectAttachment -> pushEvent(BeaconEvent.SelectAttachment)
            is AttachmentAction -> handleAttachment(action)
            is SendMessageAction.InitialAction -> getInitialState()
            is SendMessageAction.LoadForm -> loadForm()
            is SendMessageAction.SendMessage -> sendMessage(action)
            is SendMessageAction.ValidateForm -> validateForm(action)
            is Actions.Login -> setLogin(action.email)
            else -> pushState(BeaconViewState.Empty)
        }
    }

    @Suppress("UNUSED_ANONYMOUS_PARAMETER")
    private fun handleAttachment(action: BeaconAction) {
        // Error states are pushed on their own and leave the form untouched. A downloaded
        // attachment fires an event and is also recorded in the form. Every other state is stored
        // in the form under its filename.
        attachmentReducer.reduce(action) { attachmentViewState, filename ->
            when (attachmentViewState) {
                is AttachmentsViewState.TooManyAttachments -> pushState(attachmentViewState)
                is AttachmentsViewState.DownloadingError -> pushState(attachmentViewState)
                is AttachmentsViewState.DeleteAttachmentError -> pushState(attachmentViewState)
                is AttachmentsViewState.DownloadedAttachment -> {
                    pushEvent(BeaconEvent.AttachmentDownloaded(attachmentViewState.downloadedFile))
                    pushAttachmentUpdateToForm(filename, attachmentViewState)
                }
                else -> pushAttachmentUpdateToForm(filename, attachmentViewState)
            }
        }
    }

    private fun pushAttachmentUpdateToForm(filename: String, attachmentViewState: AttachmentsViewState) {
        // Builds a new map from the current attachments and writes over any entry with the same
        // filename. An attachment that moves from uploading to uploaded therefore replaces its own
        // entry and is not added twice.
        val attachments = form.attachments.toMutableMap()
        attachments[filename] = attachmentViewState

        // Here formValid depends only on whether an upload is still running; the field contents
        // are not checked.
        form = form.copy(attachments = attachments, formValid = !isUploadingAttachments(attachments))
        pushState(form)
    }

    /**
     * The result is true when at least one attachment is an UploadingAttachment whose state is
     * Uploading. For example, the map {a: Uploading, b: done} gives true.
     */
    private fun isUploadingAttachments(attachments: Map<String, AttachmentsViewState>) = attachments.values.any {
        it is AttachmentsViewState.UploadingAttachment &&
            it.attachmentState is AttachmentState.Uploading
    }

    private fun pushMissingFieldsUpdateToForm(missingFields: MissingFields) {
        form = form.copy(missingFields = missingFields, formValid = missingFields.isValidForm())
        pushState(form)
    }

    private fun pushFormValidUpdateToForm(formValid: Boolean) {
        form = form.copy(formValid = formValid)
        pushState(form)
    }

    /**
     * A user who is not logged in is asked for an email first. setLogin then continues with
     * loadForm.
     */
    private fun getInitialState() = if (datastore.isLoggedIn()) {
        loadForm()
    } else {
        pushState(SendMessageViewState.AskForEmail)
    }

    private fun loadForm() {
        when {
            // Once built, the form is reused, so the avatars, custom fields and options are not
            // fetched again.
            this::form.isInitialized -> pushState(form)
            else -> launch(uiContext) {
                try {
                    pushState(BeaconViewState.Loading)
                    // The avatars are awaited before the custom-fields request starts, so the two
                    // fetches run one after the other.
                    val avatarsTask = async(ioContext) { repository.getAvatars() }
                    val avatars = avatarsTask.await()

                    val customFieldsTask = async(ioContext) { repository.getCustomFields() }
                    val customFields = customFieldsTask.await()
                    val formOptions = datastore.getContactFormOptions()

                    // A new form starts with no attachments, no missing fields, and formValid set
                    // to false.
                    form = SendMessageViewState.Form(
                        beaconAvatars = avatars,
                        customFields = customFields,
                        formOptions = formOptions,
                        attachments = mapOf(),
                        missingFields = emptyMissingFields(),
                        formValid = false
                    )

                    pushState(form)
                } catch (throwable: Throwable) {
                    pushState(SendMessageViewState.LoadFormError(throwable))
                }
            }
        }
    }

    private fun sendMessage(action: SendMessageAction.SendMessage) {
        launch(uiContext) {
            pushState(BeaconViewState.Loading)
            val (isValid, missingFields) = validateFormFields(action.formFieldValues)

            when {
                isValid -> {
                    try {
                        // The state returned by the use case is pushed as it is.
                        val state = createConversation.invoke(action)
                        pushState(state)
                    } catch (throwable: Throwable) {
                        pushState(SendMessageViewState.SendMessageError(throwable))
                    }
                }
                else -> {
                    // The Loading state is replaced by the form, with each missing field marked.
                    pushMissingFieldsUpdateToForm(missingFields)
                }
            }
        }
    }

    /**
     * Only formValid is updated here. The missing fields are shown only after a send attempt.
     */
    private fun validateForm(action: SendMessageAction.ValidateForm) {
        val (isValid, _) = validateFormFields(action.formFieldValues)
        pushFormValidUpdateToForm(isValid)
    }

    private fun validateFormFields(formFieldValues: FormFieldValues): Pair<Boolean, MissingFields> {
        val missingRequiredCustomFields = mutableListOf<BeaconCustomField>()
        // A custom field is missing when it is required and its value either equals
        // emptyCustomFieldValue() or is null or blank. A required field holding "  " is missing;
        // an optional blank field is not.
        formFieldValues.fields.keys.forEach { customField ->
            val customFieldValue = formFieldValues.fields[customField]
            val isEmpty = customFieldValue == emptyCustomFieldValue() || customFieldValue?.value.isNullOrBlank()
            val isRequired = customField.required

            if (isEmpty && isRequired) missingRequiredCustomFields.add(customField)
        }

        // Name and subject count as missing only when the form options show those inputs. The
        // message is always required.
        val missingFields =
            MissingFields(
                name = (form.formOptions.showName && formFieldValues.name.isBlank()),
                subject = (form.formOptions.showSubject && formFieldValues.subject.isBlank()),
                message = (formFieldValues.message.isBlank()),
                customFields = missingRequiredCustomFields.toList()
            )

        // Valid needs no missing fields and no upload in progress. A complete form with one
        // attachment still uploading returns (false, missingFields) even though no field is
        // missing.
        val isValid = missingFields.isValidForm() && !isUploadingAttachments(form.attachments)

        return Pair(isValid, missingFields)
    }

    private fun setLogin(email: String) {
        when {
            // A blank email gives MissingEmail. An email that passes isValidForEmail is logged in
            // and the form is loaded, or the cached one reused. Anything else gives InvalidEmail.
            email.isBlank() -> pushState(SendMessageViewState.MissingEmail)
            email.isValidForEmail() -> {
                Beacon.login(email)
                loadForm()
            }
            else -> pushState(SendMessageViewState.InvalidEmail)
        }
    }

    companion object { val MAX_NUMBER_OF_ATTACHMENTS = 3 }
}
