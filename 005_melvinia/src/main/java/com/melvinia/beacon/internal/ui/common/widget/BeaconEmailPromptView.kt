/*
 * Collects an email address and passes it to a callback as EmailSubmitAction.SubmitEmail, from
 * either the save button or the keyboard's done action. The constructor inflates the layout, so
 * the lazily found child views exist before first use. onFinishInflate applies the injected
 * colours and the resolved strings. Callers register the callback through setListener and show
 * feedback through renderMissingEmail or renderInvalidEmail. The error text clears again once the
 * field holds at least one character.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.text.Editable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import androidx.appcompat.widget.AppCompatTextView
import com.melvinia.beacon.core.di.koin.BeaconKoinComponent
import com.melvinia.beacon.core.ui.email.EmailSubmitAction
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.BeaconStringResolver
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.internal.ui.extensions.applyBeaconTextColour
import com.melvinia.beacon.internal.ui.extensions.afterTextChanged
import com.melvinia.beacon.ui.R
import org.koin.core.inject

internal class BeaconEmailPromptView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle), BeaconKoinComponent {

    private val saveEmailButton by lazy {
        findViewById<Button>(R.id.save_email_button)
    }
    private val emailLayout by lazy {
        findViewById<TextInputLayout>(R.id.email_prompt_layout)
    }
    private val email by lazy {
        findViewById<TextInputEditText>(R.id.email_prompt_email)
    }
    private val promptTitle by lazy {
        findViewById<AppCompatTextView>(R.id.email_prompt_text)
    }

    private val stringResolver: BeaconStringResolver by inject()
    private val colours: BeaconColours by inject()

    init {
        // This view must be attached as the layout's parent here, before any lazy findViewById
        // runs, because the afterTextChanged hookup just below already forces the email lookup.
        LayoutInflater.from(context).inflate(R.layout.hs_beacon_view_email_prompt, this, true)
        email.afterTextChanged {
            resetError(email, it)
        }
    }

    private fun resetError(
        et: EditText,
        editable: Editable
    ) {
        // Errors clear only when the text is non-empty, so deleting back to an empty field leaves
        // any shown error in place.
        if (editable.isNotEmpty()) {
            et.error = null
            emailLayout.error = null
        }
    }

    private fun applyStrings() {
        saveEmailButton.text = stringResolver.emailSaveButtonText()
        emailLayout.hint = stringResolver.emailHint()
        promptTitle.text = stringResolver.emailPromptTitle()
    }

    private fun withAction(buttonClick: (EmailSubmitAction) -> Unit) {
        // The text is read at the moment of the action, so the callback receives the raw,
        // untrimmed contents, which may be an empty string.
        val emailString = email.text.toString()
        buttonClick(EmailSubmitAction.SubmitEmail(emailString))
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        saveEmailButton.applyBeaconColor(colours)
        saveEmailButton.applyBeaconTextColour(colours)

        applyStrings()
    }

    fun setListener(buttonClick: (EmailSubmitAction) -> Unit) {
        saveEmailButton.setOnClickListener {
            withAction(buttonClick)
        }

        email.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                withAction(buttonClick)
            }
            // Returning false leaves the editor action unconsumed, so the default IME handling
            // still runs after the callback.
            false
        }
    }

    fun renderMissingEmail() {
        emailLayout.error = stringResolver.missingEmailError()
    }

    fun renderInvalidEmail() {
        emailLayout.error = stringResolver.invalidEmailError()
    }
}
