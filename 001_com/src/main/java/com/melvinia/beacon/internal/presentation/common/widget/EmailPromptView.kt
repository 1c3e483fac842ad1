/*
 * A prompt that asks the user to confirm an email address, made from an inflated layout with a
 * message, an input field and a save button. Strings and colors come from injected providers and
 * are applied once this view finishes inflating. The host sets a save callback through setListener
 * and reports problems back with renderMissingEmail or renderInvalidEmail, which put the field
 * into its error state. Typing any character clears that error again.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.text.Editable
import android.util.AttributeSet
import android.widget.LinearLayout
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.di.koin.KoinAccess
import com.melvinia.beacon.internal.presentation.common.BeaconStringProvider
import com.melvinia.beacon.internal.presentation.common.ColorPalette
import com.melvinia.beacon.internal.presentation.extensions.view.afterTextChanged
import com.melvinia.beacon.internal.presentation.extensions.view.applyColors
import com.melvinia.beacon.internal.presentation.extensions.view.setDebouncedClickListener
import com.melvinia.beacon.internal.presentation.extensions.view.setErrorState
import com.melvinia.beacon.internal.presentation.extensions.view.setOnImeAction
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_view_email_prompt.view.*
import org.koin.core.component.inject

class EmailPromptView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle), KoinAccess {

    /**
     * Koin resolves these lazily on first access, which happens in onFinishInflate or resetError.
     */
    private val stringResolver: BeaconStringProvider by inject()
    private val colors: ColorPalette by inject()

    init {
        inflate(context, R.layout.hs_beacon_view_email_prompt, this)

        // Clears a shown error as soon as the field holds text again; emptying the field does not
        // raise the error again.
        emailPromptEditText
            .afterTextChanged { resetError(emailPromptInputLayout, it) }
    }

    private fun resetError(textInputLayout: TextInputLayout, text: Editable) {
        if (text.isNotEmpty()) {
            textInputLayout.setErrorState(isErrorState = false, colors = colors)
        }
    }

    private fun applyStrings() {
        saveEmailButton.text = stringResolver.continueToText()
        emailPromptInputLayout.hint = stringResolver.emailAddressLabel()
        emailPromptText.text = stringResolver.confirmEmailToViewText()
    }

    /**
     * Runs only when this view is itself inflated from XML; a view built in code does not get
     * these colors and strings.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        saveEmailButton.applyColors(colors)
        applyStrings()
    }

    /**
     * Both a debounced button click and the keyboard action pass the current raw text, which may
     * be empty or malformed; checking it is left to the callback.
     */
    fun setListener(onSaveEmail: (String) -> Unit) {
        saveEmailButton.setDebouncedClickListener {
            onSaveEmail(emailPromptEditText.text.toString())
        }

        emailPromptEditText
            .setOnImeAction {
                onSaveEmail(emailPromptEditText.text.toString())
            }
    }

    fun renderMissingEmail() {
        // Sets the same error state with the same colors as renderInvalidEmail, so the two cases
        // look identical.
        emailPromptInputLayout.setErrorState(
            isErrorState = true,
            colors = colors
        )
    }

    fun renderInvalidEmail() {
        emailPromptInputLayout.setErrorState(
            isErrorState = true,
            colors = colors
        )
    }
}
