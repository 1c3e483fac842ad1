/*
 * Inflates an email-entry prompt into this layout and turns a tap on the save button, or the
 * keyboard's Done action, into a save-email action carrying the typed text. That action goes to a
 * callback the caller registers. Strings and colours come from injected dependencies and are
 * applied once inflation finishes. Error text is set on the input layout by the two render methods
 * and cleared once the field holds text again.
 */
package com.melvinia.beacon.internal.common.widget

import android.content.Context
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v7.widget.AppCompatTextView
import android.text.Editable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.melvinia.beacon.a.d.a as BeaconKoinComponent
import com.melvinia.beacon.internal.common.b as BeaconColours
import com.melvinia.beacon.internal.common.d as BeaconStringResolver
import com.melvinia.beacon.internal.extensions.afterTextChanged
import com.melvinia.beacon.internal.extensions.applyBeaconColor
import com.melvinia.beacon.internal.extensions.applyBeaconTextColour
import com.melvinia.beacon.internal.store.a as BeaconAction
import com.melvinia.beacon.internal.store.a.a as SaveEmailAction
import com.melvinia.beacon.ui.R
import org.koin.core.inject

class BeaconEmailPromptView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), BeaconKoinComponent {

    /**
     * Lazy lookups resolve on first access, so they only work after the layout below has been
     * inflated into this view.
     */
    private val saveEmailButton by lazy { findViewById<Button>(R.id.save_email_button) }
    private val emailLayout by lazy { findViewById<TextInputLayout>(R.id.email_prompt_layout) }
    private val email by lazy { findViewById<TextInputEditText>(R.id.email_prompt_email) }
    private val promptTitle by lazy { findViewById<AppCompatTextView>(R.id.email_prompt_text) }

    private val stringResolver: BeaconStringResolver by inject()
    private val colours: BeaconColours by inject()

    init {
        // Inflation must come before the next line, whose first access to the field would
        // otherwise find no child view.
        LayoutInflater.from(context).inflate(R.layout.hs_beacon_view_email_prompt, this, true)

        email.afterTextChanged { resetError(email, it) }
    }

    private fun resetError(editText: EditText, text: Editable) {
        // An error is cleared only by non-empty text, so typing "a" after a missing-email error
        // removes both error markers.
        if (text.isNotEmpty()) {
            editText.error = null
            emailLayout.error = null
        }
    }

    private fun applyStrings() {
        saveEmailButton.text = stringResolver.j()
        emailLayout.hint = stringResolver.q()
        promptTitle.text = stringResolver.h()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        saveEmailButton.applyBeaconColor(colours)
        saveEmailButton.applyBeaconTextColour(colours)
        applyStrings()
    }

    private fun withAction(buttonClick: (BeaconAction) -> Unit) {
        // The text is read at the moment of the tap or Done, not when the listener was set.
        val emailText = email.text.toString()
        buttonClick(SaveEmailAction(emailText))
    }

    /**
     * Calling this again replaces both earlier listeners.
     */
    fun setListener(buttonClick: (BeaconAction) -> Unit) {
        saveEmailButton.setOnClickListener {
            withAction(buttonClick)
        }
        email.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                withAction(buttonClick)
            }
            // Returning false reports the action as unconsumed, so the default editor handling
            // still runs.
            return@setOnEditorActionListener false
        }
    }

    fun renderMissingEmail() {
        emailLayout.error = stringResolver.s()
    }

    fun renderInvalidEmail() {
        emailLayout.error = stringResolver.r()
    }
}
