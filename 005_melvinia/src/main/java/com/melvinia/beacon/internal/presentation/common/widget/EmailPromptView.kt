/*
 * Shows an email prompt whose layout is inflated into this LinearLayout during construction, with
 * the save button coloured and the texts filled in onFinishInflate. A caller registers one
 * callback through setListener, which gets the field's current text when the button is clicked or
 * the keyboard action fires. renderMissingEmail and renderInvalidEmail switch on the error state,
 * and the text watcher set up in init clears it once the field is non-empty. Strings and colours
 * come from Koin-injected objects shared by all these methods.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.text.Editable
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.di.koin.KoinComponentHolder
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.presentation.common.PageState
import com.melvinia.beacon.internal.presentation.extensions.views.afterTextChanged
import com.melvinia.beacon.internal.presentation.extensions.views.applyBeaconColor
import com.melvinia.beacon.internal.presentation.extensions.views.onAction
import com.melvinia.beacon.internal.presentation.extensions.views.showError
import com.melvinia.beacon.internal.presentation.extensions.views.throttledClick
import com.melvinia.beacon.ui.R
import org.koin.core.inject

class EmailPromptView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : LinearLayout(
        context,
        attrs,
        defStyle,
    ),
    KoinComponentHolder {
    // Resolved lazily by Koin on first use, so the first access happens during onFinishInflate or
    // a render call.
    private val stringResolver: BeaconStrings by inject()
    // Passed to showError and applyBeaconColor as the colour source for error styling and the
    // button.
    private val colors: PageState by inject()

    init {
        inflate(context, R.layout.hs_beacon_view_email_prompt, this)
        val emailText = findViewById<TextInputEditText>(R.id.emailPromptEditText)
        // Installed in init, so errors are cleared even before setListener is called; the layout
        // is looked up again on every text change.
        emailText.afterTextChanged {
            val inputLayout = findViewById<TextInputLayout>(R.id.emailPromptInputLayout)
            resetError(inputLayout, it)
        }
    }

    // Clears the error state once the user has typed something
    private fun resetError(
        textInputLayout: TextInputLayout,
        text: Editable,
    ) {
        if (text.isNotEmpty()) {
            textInputLayout.showError(false, colors)
            // Also drops any message set by renderInvalidEmail, not just the styling.
            textInputLayout.error = null
        }
    }

    private fun applyStrings() {
        val saveButton = findViewById<Button>(R.id.saveEmailButton)
        saveButton.text = stringResolver.getContinueToText()

        val inputLayout = findViewById<TextInputLayout>(R.id.emailPromptInputLayout)
        inputLayout.hint = stringResolver.getEmailLabelText()

        val emailText = findViewById<AppCompatTextView>(R.id.emailPromptText)
        emailText.text = stringResolver.getConfirmEmailToViewConversations()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        val saveButton = findViewById<Button>(R.id.saveEmailButton)
        saveButton.applyBeaconColor(colors)
        applyStrings()
    }

    fun setListener(onSaveEmail: (String) -> Unit) {
        val saveButton = findViewById<Button>(R.id.saveEmailButton)
        // The text is read when the click happens, not when the listener is registered, so the
        // callback always sees the latest input.
        saveButton.throttledClick {
            val emailEditText = findViewById<TextInputEditText>(R.id.emailPromptEditText)
            val emailStringValue = emailEditText.text
            onSaveEmail(emailStringValue.toString())
        }

        val emailText = findViewById<TextInputEditText>(R.id.emailPromptEditText)
        // Submitting from the keyboard sends the same value through the same callback as the save
        // button.
        emailText.onAction {
            val emailEditText = findViewById<TextInputEditText>(R.id.emailPromptEditText)
            val emailStringValue = emailEditText.text
            onSaveEmail(emailStringValue.toString())
        }
    }

    fun renderMissingEmail() {
        // Sets only the error styling; no message text is assigned here.
        val inputLayout = findViewById<TextInputLayout>(R.id.emailPromptInputLayout)
        inputLayout.showError(true, colors)
    }

    // Shows the same error state as renderMissingEmail, with the invalid-email text.
    fun renderInvalidEmail() {
        val inputLayout = findViewById<TextInputLayout>(R.id.emailPromptInputLayout)
        inputLayout.showError(true, colors)
        inputLayout.error = stringResolver.invalidEmailError()
    }
}
