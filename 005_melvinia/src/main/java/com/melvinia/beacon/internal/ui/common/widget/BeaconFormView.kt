/*
 * A contact form view that inflates its own layout once inflation finishes, sets the field hints,
 * and then takes repeated render calls with a MessageResult.Form state. Render compares the form
 * options, prefill, missing-field flags and attachments with the copies it stored last time, and
 * it redraws only the parts that changed. Text listeners pass each edit to the caller's change
 * callback and clear a field's error once it has text. formFieldValues reads the current view
 * contents, and areFieldsValid checks required fields against the last stored form options and the
 * datastore. Koin supplies the strings and the datastore.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.text.Editable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.di.koin.KoinComponentHolder
import com.melvinia.beacon.agent.Attachment
import com.melvinia.beacon.agent.FormFieldValues
import com.melvinia.beacon.agent.MissingFields
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.presentation.common.widget.customfields.BeaconFormCustomFieldsView
import com.melvinia.beacon.internal.presentation.extensions.views.afterTextChanged
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.show
import com.melvinia.beacon.internal.presentation.ui.message.MessageResult
import com.melvinia.beacon.utils.isValidEmail
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.emptyPreFilledForm
import com.melvinia.beacon.ui.R
import org.koin.core.inject

/**
 * Validation reads currentFormOptions, so render should run first. Until then, name and subject
 * count as valid whatever their text.
 */
internal class MessageFormView : LinearLayout, KoinComponentHolder {

    /**
     * These lookups find children of the layout inflated in onFinishInflate, so they must not be
     * read before that call.
     */
    private val name by lazy { findViewById<EditText>(R.id.message_name) }
    private val subject by lazy { findViewById<EditText>(R.id.message_subject) }
    private val message by lazy { findViewById<EditText>(R.id.message_message) }
    private val email by lazy { findViewById<EditText>(R.id.message_email) }

    private val nameInputLayout by lazy { findViewById<TextInputLayout>(R.id.message_name_input_layout) }
    private val subjectInputLayout by lazy { findViewById<TextInputLayout>(R.id.message_subject_input_layout) }
    private val messageInputLayout by lazy { findViewById<TextInputLayout>(R.id.message_message_input_layout) }
    private val emailInputLayout by lazy { findViewById<TextInputLayout>(R.id.message_email_input_layout) }

    private val customFields by lazy { findViewById<BeaconFormCustomFieldsView>(R.id.message_custom_fields) }
    private val attachments by lazy { findViewById<BeaconAttachmentsView>(R.id.message_attachments) }

    /**
     * Null until the first render. Each later render replaces it only when the options differ by
     * equality.
     */
    private var currentFormOptions: ContactFormConfigApi? = null
    private var currentMissingFields: MissingFields? = null
    /**
     * Starts empty, so a first state with an empty attachments map matches it and the attachments
     * view is not rendered.
     */
    private var currentAttachments: Map<String, Attachment> = mapOf()
    /**
     * A first prefill equal to emptyPreFilledForm() matches this value and writes nothing into the
     * fields.
     */
    private var currentPreFilledForm: PreFilledForm = emptyPreFilledForm()

    private val stringResolver: BeaconStrings by inject()
    private val datastore: BeaconDatastore by inject()

    constructor(context: Context) : super(context)

    constructor(
        context: Context,
        attrs: AttributeSet
    ) : super(
        context,
        attrs
    )

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyle: Int
    ) : super(
        context,
        attrs,
        defStyle
    )

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The children are added here, so the touch listener and hints below can only be set after
        // this call.
        View.inflate(context, R.layout.hs_beacon_view_form, this)
        disableParentTouchWhenLinesHitsMax()
        applyStrings()
    }

    private fun applyStrings() {
        nameInputLayout.hint = stringResolver.nameHint()
        subjectInputLayout.hint = stringResolver.subjectHint()
        messageInputLayout.hint = stringResolver.messageHint()
        emailInputLayout.hint = stringResolver.emailHint()
    }

    private fun disableParentTouchWhenLinesHitsMax() {
        // Gives the line count after which the message field takes over scrolling from its parent.
        val linesBeforeScroll = resources.getInteger(R.integer.hs_beacon_message_number_of_lines)
        message.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(
                view: View,
                event: MotionEvent
            ): Boolean {
                // If we've scrolled beyond [linesBeforeScroll] number of lines, we want to handle the scrolling.
                if (message.lineCount > linesBeforeScroll) {
                    // For example, with a limit of 4 and 6 lines of text, the parent stops
                    // intercepting so drags scroll the text instead of the outer container.
                    view.parent.requestDisallowInterceptTouchEvent(true)
                }

                // When the action bits overlap ACTION_UP, the parent may intercept again, which
                // undoes the request above once the gesture ends.
                if (event.action and MotionEvent.ACTION_UP != 0 && event.actionMasked and MotionEvent.ACTION_UP != 0) {
                    view.parent.requestDisallowInterceptTouchEvent(false)
                }
                // Returning false lets the EditText keep its normal touch handling.
                return false
            }
        })
    }

    /**
     * Values come straight from the views, so a hidden name field still sends the stored name that
     * setupNameTextField wrote into it. Attachments come from the attachments view as their
     * originalUri values, not from currentAttachments.
     */
    fun formFieldValues(): FormFieldValues {
        return FormFieldValues(
            name = name.text.toString(),
            subject = subject.text.toString(),
            message = message.text.toString(),
            email = email.text.toString(),
            fields = customFields.values(),
            attachments = attachments.getAttachments().map { it.originalUri }
        )
    }

    fun render(
        state: MessageResult.Form,
        itemClick: (Attachment) -> Unit,
        deleteClick: (String) -> Unit,
        nameDataChanged: () -> Unit,
        subjectDataChanged: () -> Unit,
        messageDataChanged: () -> Unit,
        emailDataChanged: () -> Unit,
        customFieldsDataChanged: (CustomField, CustomFieldValue) -> Unit,
        isVisitor: Boolean
    ) {
        // Form options go first so field visibility and text listeners are set up before the
        // prefill writes any text.
        renderFormOptions(
            state.contactFormConfigApi, isVisitor,
            nameDataChanged,
            subjectDataChanged,
            messageDataChanged,
            emailDataChanged
        )
        if (currentPreFilledForm != state.prefill) {
            // Only the prefill values that differ from the last stored copy are applied again, so
            // unchanged renders leave the user's typing alone.
            renderPreFill(state.prefill)
            currentPreFilledForm = state.prefill
        }

        // Custom fields are passed the whole state on every render, with no change check at this
        // level.
        customFields.render(state, customFieldsDataChanged)

        renderMissingFields(state.missingFields)
        renderAttachments(state, itemClick, deleteClick)
    }

    /**
     * Empty prefill values are skipped, so a prefill carrying only an email leaves name, subject
     * and message as they are.
     */
    private fun renderPreFill(prefill: PreFilledForm) {
        if (prefill.name.isNotEmpty()) name.setText(prefill.name)
        if (prefill.subject.isNotEmpty()) subject.setText(prefill.subject)
        if (prefill.message.isNotEmpty()) message.setText(prefill.message)
        if (prefill.email.isNotEmpty()) email.setText(prefill.email)
    }

    private fun renderAttachments(
        state: MessageResult.Form,
        itemClick: (Attachment) -> Unit,
        deleteClick: (String) -> Unit
    ) {
        // Every attachment is passed to the attachments view again whenever the map changes.
        if (currentAttachments != state.attachments) {
            currentAttachments = state.attachments
            attachments.render(state.attachments, itemClick, deleteClick)
        }
    }

    private fun renderFormOptions(
        formOptions: ContactFormConfigApi,
        isVisitor: Boolean,
        nameDataChanged: () -> Unit,
        subjectDataChanged: () -> Unit,
        messageDataChanged: () -> Unit,
        emailDataChanged: () -> Unit
    ) {
        // Setup runs only when the options change by equality, so the same options on later
        // renders do not reset the name or email fields.
        if (currentFormOptions != formOptions) {
            currentFormOptions = formOptions

            setupEmailEditText(isVisitor)
            // A null stored name becomes an empty string, which selects the middle branch of
            // setupNameTextField when showName is set and the user is not a visitor.
            setupNameTextField(formOptions.showName, isVisitor, datastore.name.orEmpty())

            if (formOptions.showSubject) {
                subjectInputLayout.show()
            } else {
                subjectInputLayout.hide()
            }

            name.afterTextChanged {
                handleTextChanged(
                    it,
                    nameInputLayout,
                    nameDataChanged
                )
            }
            subject.afterTextChanged {
                handleTextChanged(
                    it,
                    subjectInputLayout,
                    subjectDataChanged
                )
            }
            message.afterTextChanged {
                handleTextChanged(
                    it,
                    messageInputLayout,
                    messageDataChanged
                )
            }
            email.afterTextChanged {
                handleTextChanged(
                    it,
                    emailInputLayout,
                    emailDataChanged
                )
            }
        }
    }

    /**
     * Only visitors see the email field, filled from the datastore. For everyone else it stays
     * hidden and its text is not touched.
     */
    private fun setupEmailEditText(isVisitor: Boolean) {
        if (isVisitor) {
            emailInputLayout.show()
            email.setText(datastore.email)
        } else {
            emailInputLayout.hide()
        }
    }

    private fun setupNameTextField(
        showName: Boolean,
        isVisitor: Boolean,
        nameValue: String
    ) {
        // Visitors get the name field filled from the stored name. Others see an empty name field
        // only when no name is stored. Otherwise it is hidden even if showName is set, holding the
        // stored name.
        if (showName && isVisitor) {
            nameInputLayout.show()
            name.setText(nameValue)
        } else if (showName && nameValue.isEmpty()) {
            nameInputLayout.show()
        } else {
            // For example, with showName true, not a visitor and a stored name, the field hides
            // but still holds that name for formFieldValues.
            nameInputLayout.hide()
            name.setText(nameValue)
        }
    }

    /**
     * Errors are only ever set here, never cleared. A field whose missing flag turns false keeps
     * its error until resetError sees text in it.
     */
    fun renderMissingFields(missingFields: MissingFields) {
        if (currentMissingFields != missingFields) {
            currentMissingFields = missingFields
            // One message is shared by all four checks. Only an invalid email gets its own text.
            val errorMessage = stringResolver.missingFieldError()

            checkNameFieldMissing(
                missingFields.nameMissing,
                errorMessage
            )
            checkSubjectFieldMissing(
                missingFields.subjectMissing,
                errorMessage
            )
            checkMessageFieldMissing(
                missingFields.messageMissing,
                errorMessage
            )
            checkEmailFieldMissing(
                missingFields.emailMissing,
                errorMessage
            )
        }
    }

    private fun handleTextChanged(
        text: Editable,
        textInputLayout: TextInputLayout,
        validationEvent: () -> Unit
    ) {
        // The caller is notified first, and then the field's error may be cleared.
        validationEvent()
        resetError(textInputLayout, text)
    }

    fun areFieldsValid(): Boolean {
        // The && chain short-circuits, so custom fields are checked only when all the built-in
        // fields pass.
        return (isNameValid() && isSubjectValid() && isMessageValid() && isEmailValid() && customFields.areCustomFieldsValid())
    }

    private fun isNameValid(): Boolean {
        // The name is invalid only when the options show it and it is empty. Hidden names and null
        // options pass.
        return (currentFormOptions?.showName == true && name.text.isEmpty()).not()
    }

    private fun isSubjectValid(): Boolean {
        return (currentFormOptions?.showSubject == true && subject.text.isEmpty()).not()
    }

    private fun isMessageValid(): Boolean {
        // The message is always required, whatever the form options say.
        return (message.text.isEmpty()).not()
    }

    private fun isEmailValid(): Boolean {
        // The email text is checked only when the datastore says the user has no email. Otherwise
        // it passes even if the field is empty.
        return if (datastore.userHasEmail().not()) {
            email.text.toString().isValidEmail()
        } else {
            true
        }
    }

    private fun checkNameFieldMissing(
        isNameMissing: Boolean,
        errorMessage: String
    ) {
        if (isNameMissing && name.text.isEmpty()) {
            nameInputLayout.error = errorMessage
        }
    }

    private fun checkSubjectFieldMissing(
        isSubjectMissing: Boolean,
        errorMessage: String
    ) {
        if (isSubjectMissing && subject.text.isEmpty()) {
            subjectInputLayout.error = errorMessage
        }
    }

    private fun checkMessageFieldMissing(
        isMessageMissing: Boolean,
        errorMessage: String
    ) {
        if (isMessageMissing && message.text.isEmpty()) {
            messageInputLayout.error = errorMessage
        }
    }

    private fun checkEmailFieldMissing(
        isEmailMissing: Boolean,
        errorMessage: String
    ) {
        // An empty email gets the missing-field message, and a non-empty but invalid one gets the
        // invalid-email message. A valid email leaves any existing error in place.
        if (isEmailMissing) {
            when {
                email.text.isEmpty() -> emailInputLayout.error = errorMessage
                email.text.toString().isValidEmail().not() -> {
                    emailInputLayout.error = stringResolver.invalidEmailError()
                }
            }
        }
    }

    private fun resetError(
        inputLayout: TextInputLayout,
        text: Editable
    ) {
        // Deleting all the text does not bring an error back. Only the next renderMissingFields
        // with changed flags can set one again.
        if (text.isNotEmpty()) {
            inputLayout.error = null
        }
    }
}
