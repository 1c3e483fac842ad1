/*
 * A LinearLayout inflates a contact form with name, subject, message and email inputs, a
 * custom-fields view and an attachments view, and draws it from a contact form state. The public
 * render call passes that state through form options, pre-fill, custom fields, missing-field
 * errors and attachments, in that order. Most of these steps compare the new value with the last
 * one kept in a field and do nothing when it is unchanged. Text watchers send each edit to
 * callbacks from the caller and clear errors. areFieldsValid and formFieldValues read the widgets'
 * current contents.
 */
package com.melvinia.beacon.internal.common.widget

import android.content.Context
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.a.d.a as BeaconKoinComponent
import com.melvinia.beacon.internal.common.d as BeaconStringResolver
import com.melvinia.beacon.internal.common.widget.customfields.BeaconFormCustomFieldsView
import com.melvinia.beacon.internal.core.model.BeaconContactForm
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.core.model.invalidBeaconContactForm
import com.melvinia.beacon.internal.extensions.afterTextChanged
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.isValidForEmail
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.store.b0 as ContactFormState
import com.melvinia.beacon.internal.store.d as BeaconAttachment
import com.melvinia.beacon.internal.store.g as AttachmentsState
import com.melvinia.beacon.internal.store.m as MissingFieldsFactory
import com.melvinia.beacon.internal.store.v as FormFieldValues
import com.melvinia.beacon.internal.store.w as MissingFields
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.emptyPreFilledForm
import com.melvinia.beacon.ui.R
import org.koin.core.inject

internal class BeaconFormView : LinearLayout, BeaconKoinComponent {
    /**
     * Each child lookup is lazy and keeps its first result, so none of these may be read before
     * onFinishInflate has inflated the layout.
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
     * These hold the last rendered values, so the render steps can skip work when a slice of the
     * state has not changed.
     */
    private var currentFormOptions: BeaconContactForm = invalidBeaconContactForm()
    private var currentMissingFields: MissingFields = MissingFieldsFactory.b()
    private var currentAttachments: Map<String, AttachmentsState> = emptyMap()
    private var currentPreFilledForm: PreFilledForm = emptyPreFilledForm()
    /**
     * Makes sure the four text watchers are attached only once, because afterTextChanged adds a
     * listener on each call.
     */
    private var textWatchersAdded = false

    /**
     * The Koin inject delegate looks up the resolver on first access, not when the view is built.
     */
    private val stringResolver: BeaconStringResolver by inject()

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    private fun applyStrings() {
        nameInputLayout.hint = stringResolver.D()
        subjectInputLayout.hint = stringResolver.W()
        messageInputLayout.hint = stringResolver.B()
        emailInputLayout.hint = stringResolver.q()
    }

    /**
     * The number of visible lines comes from an integer resource, and scrolling is only claimed
     * once the text goes past that count.
     */
    private fun disableParentTouchWhenLinesHitsMax() {
        val linesBeforeScroll =
            resources.getInteger(R.integer.hs_beacon_message_number_of_lines)

        // Lets the message field scroll itself once it holds more lines than it shows
        message.setOnTouchListener { view, event ->
            if (message.lineCount > linesBeforeScroll) {
                // Stops the scrolling parent from taking the gesture, so the drag scrolls the
                // message text instead.
                view.parent.requestDisallowInterceptTouchEvent(true); }

            // With ACTION_UP = 1, an up event gives 1 and 0xff and 1 = 1, which hands touches back
            // to the parent; ACTION_DOWN (0) gives 0 and keeps the parent blocked.
            if (event.action and MotionEvent.ACTION_MASK and MotionEvent.ACTION_UP != 0) {
                view.parent.requestDisallowInterceptTouchEvent(false)
            }

            // Returning false leaves the event unconsumed, so the EditText still does its own
            // cursor and scroll handling.
            false
        }
    }

    private fun setupEmailEditText(showEmail: Boolean, isVisitor: Boolean) {
        if (!showEmail) {
            emailInputLayout.hide()
            return
        }

        // Only visitors who are logged in get the stored email; in other cases the field keeps
        // whatever text it has.
        if (isVisitor && Beacon.isLoggedIn()) {
            email.setText(Beacon.datastore().email)
        }
    }

    private fun renderPreFill(prefill: PreFilledForm) {

        // Only non-empty pre-fill values are written, so an empty one never clears text the user
        // typed; email is not pre-filled here.
        if (prefill.name.isNotEmpty()) {
            name.setText(prefill.name)
        }
        if (prefill.subject.isNotEmpty()) {
            subject.setText(prefill.subject)
        }
        if (prefill.message.isNotEmpty()) {
            message.setText(prefill.message)
        }


    }

    private fun renderAttachments(
        state: ContactFormState.b,
        itemClick: (BeaconAttachment) -> Unit,
        deleteClick: (String) -> Unit
    ) {
        // Attachment views are only redrawn when the attachments map differs from the last one
        // rendered.
        if (currentAttachments != state.b()) {
            currentAttachments = state.b()

            // Each map value, whichever of the two state types it is, is passed through its a() to
            // the same render call with both click handlers.
            state.b().values.forEach {
                when (it) {
                    is AttachmentsState.a -> {
                        attachments.render(it.a(), itemClick, deleteClick)
                    }
                    is AttachmentsState.b -> {
                        attachments.render(it.a(), itemClick, deleteClick)
                    }
                }
            }
        }
    }

    private fun renderFormOptions(
        formOptions: BeaconContactForm,
        showEmail: Boolean,
        isVisitor: Boolean,
        nameDataChanged: () -> Unit,
        subjectDataChanged: () -> Unit,
        messageDataChanged: () -> Unit,
        emailDataChanged: () -> Unit
    ) {
        // Leaves the form untouched when the options equal the last ones, so these visibility and
        // text changes are not repeated on every state update.
        if (currentFormOptions == formOptions) return
        currentFormOptions = formOptions

        // On the first pass these setText calls run before the watchers below exist, so they do
        // not fire the data-changed callbacks.
        setupEmailEditText(showEmail, isVisitor)

        if (formOptions.showName) {
            setupNameTextFieldWhenItHasToBeShowedUp(isVisitor)
        } else {
            nameInputLayout.hide()
        }

        if (formOptions.showSubject) {
            subjectInputLayout.show()
        } else {
            subjectInputLayout.hide()
        }

        // Watchers are only added on the first call that gets past the options check, so callbacks
        // passed in later calls are never used.
        if (textWatchersAdded) return
        textWatchersAdded = true
        name.afterTextChanged { handleTextChanged(it, nameInputLayout, nameDataChanged) }
        subject.afterTextChanged { handleTextChanged(it, subjectInputLayout, subjectDataChanged) }
        message.afterTextChanged { handleTextChanged(it, messageInputLayout, messageDataChanged) }
        email.afterTextChanged { handleTextChanged(it, emailInputLayout, emailDataChanged) }
    }

    /**
     * A non-visitor with a stored name gets the name EditText hidden, and isNameValid then skips
     * it because it checks visibility.
     */
    private fun setupNameTextFieldWhenItHasToBeShowedUp(isVisitor: Boolean) {
        if (isVisitor) {
            name.show()
            name.setText(Beacon.datastore().name)
        } else {
            if (Beacon.datastore().name.isEmpty()) {
                name.show()
            } else {
                name.hide()
            }
        }
    }

    /**
     * The caller is told about the change first, and then the field's error is cleared if the text
     * is now non-empty.
     */
    private fun handleTextChanged(
        it: Editable,
        textInputLayout: TextInputLayout,
        validationEvent: () -> Unit
    ) {
        validationEvent()
        resetError(textInputLayout, it)
    }

    private fun isNameValid(): Boolean {
        if (currentFormOptions.showName) {
            // An empty name fails only while the field is shown, so a name hidden because the
            // datastore has one still passes.
            if (name.text.isEmpty() && name.visibility == View.VISIBLE) return false
        }

        return true
    }

    private fun isSubjectValid(): Boolean {
        if (currentFormOptions.showSubject) {
            if (subject.text.isEmpty()) return false
        }

        return true
    }

    private fun isMessageValid(): Boolean {
        return message.text.isNotEmpty()
    }

    /**
     * Being logged in is enough on its own, so the email text is not checked at all in that case.
     */
    private fun isEmailValid(): Boolean {
        val isLoggedIn = Beacon.isLoggedIn()
        return when {
            isLoggedIn -> true
            else -> {
                email.text.toString().isValidForEmail()
            }
        }
    }

    private fun checkNameFieldMissing(isNameMissing: Boolean, errorMessage: String?) {
        if (isNameMissing) {
            if (name.text.isEmpty()) {
                nameInputLayout.error = errorMessage
            }
        }
    }

    private fun checkSubjectFieldMissing(isSubjectMissing: Boolean, errorMessage: String?) {
        if (isSubjectMissing) {
            if (subject.text.isEmpty()) {
                subjectInputLayout.error = errorMessage
            }
        }
    }

    private fun checkMessageFieldMissing(isMessageMissing: Boolean, errorMessage: String?) {
        if (isMessageMissing) {
            if (message.text.isEmpty()) {
                messageInputLayout.error = errorMessage
            }
        }
    }

    /**
     * An empty email gets the shared missing-field message, and a non-empty but malformed one gets
     * the r() message. A valid email leaves any existing error in place.
     */
    private fun checkEmailFieldMissing(isEmailMissing: Boolean, errorMessage: String?) {
        if (isEmailMissing) {
            when {
                email.text.isEmpty() -> {
                    emailInputLayout.error = errorMessage
                }
                !email.text.toString().isValidForEmail() -> {
                    emailInputLayout.error = stringResolver.r()
                }
            }
        }
    }

    /**
     * Errors are cleared but never set here; deleting all text leaves the field with no error
     * until renderMissingFields sets one.
     */
    private fun resetError(inputLayout: TextInputLayout, it: Editable) {
        if (it.isNotEmpty()) {
            inputLayout.error = null
        }
    }

    /**
     * The form's children are inflated into this view here, and only then can the touch handling
     * and hint strings be applied.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        View.inflate(context, R.layout.hs_beacon_view_form, this)
        disableParentTouchWhenLinesHitsMax()
        applyStrings()
    }

    /**
     * Values are read straight from the widgets at call time, in the positional order the
     * constructor expects, and each attachment is mapped through c().
     */
    fun formFieldValues(): FormFieldValues {
        return FormFieldValues(
            name.text.toString(),
            subject.text.toString(),
            message.text.toString(),
            email.text.toString(),
            customFields.values(),
            attachments.attachments.map { it.c() }
        )
    }

    fun totalAttachments() = attachments.totalAttachments()

    /**
     * Form options run first so that, once watchers exist, the pre-fill setText calls below reach
     * the data-changed callbacks.
     */
    fun render(
        state: ContactFormState.b,
        itemClick: (BeaconAttachment) -> Unit,
        deleteClick: (String) -> Unit,
        nameDataChanged: () -> Unit,
        subjectDataChanged: () -> Unit,
        messageDataChanged: () -> Unit,
        emailDataChanged: () -> Unit,
        customFieldsDataChanged: (BeaconCustomField, BeaconCustomFieldValue) -> Unit,
        isVisitor: Boolean,
        showEmail: Boolean
    ) {
        renderFormOptions(
            state.e(),
            showEmail,
            isVisitor,
            nameDataChanged,
            subjectDataChanged,
            messageDataChanged,
            emailDataChanged
        )

        // Pre-fill is applied only when the pre-filled form changes, so later renders do not
        // overwrite what the user has edited.
        if (currentPreFilledForm != state.g()) {
            renderPreFill(state.g())
            currentPreFilledForm = state.g()
        }

        // Custom fields are redrawn on every render with no comparison in this class.
        customFields.render(state, customFieldsDataChanged)
        renderMissingFields(state.f())
        renderAttachments(state, itemClick, deleteClick)
    }

    fun renderMissingFields(missingFields: MissingFields) {
        // The same missing-fields value twice in a row sets no errors, even if the user cleared a
        // field in between.
        if (currentMissingFields != missingFields) {
            currentMissingFields = missingFields
            val errorMessage = stringResolver.s()

            checkNameFieldMissing(missingFields.d(), errorMessage)
            checkSubjectFieldMissing(missingFields.e(), errorMessage)
            checkMessageFieldMissing(missingFields.b(), errorMessage)
            checkEmailFieldMissing(missingFields.a(), errorMessage)
        }
    }

    /**
     * Checks stop at the first failure, so custom fields are only validated once the four fixed
     * fields all pass.
     */
    fun areFieldsValid(): Boolean {
        return isNameValid()
                && isSubjectValid()
                && isMessageValid()
                && isEmailValid()
                && customFields.areCustomFieldsValid()
    }
}
