/*
 * Runs a validation callback and then refreshes a TextInputLayout's validation styling from the
 * new text, but only when the text changes while the watched EditText has focus; the other two
 * TextWatcher hooks do nothing.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.di.koin.KoinAccess
import com.melvinia.beacon.internal.presentation.common.ColorPalette
import com.melvinia.beacon.internal.presentation.extensions.view.setValidationState

import org.koin.core.inject

/**
 * The focus check reads the editText passed in here, so this watcher should be added to that same
 * field.
 */
@Suppress("EmptyFunctionBlock")
internal class FocusBasedTextWatcher(private val editText: EditText, private val parentInputLayout: TextInputLayout, private val validationEvent: () -> Unit) : TextWatcher, KoinAccess {
    private val colors: ColorPalette by inject()

    /**
     * The callback gets no text and runs before the layout state is set from the new text.
     */
    private fun validate(text: Editable) {
        // Notify the validation listener
        validationEvent()

        // Update the input layout's validation state
        parentInputLayout.setValidationState(text, colors)
    }

    /**
     * This hook also fires for text set from code, so such changes made while the field is not
     * focused leave its validation state as it was.
     */
    override fun afterTextChanged(text: Editable) {
        // Ensures validation happens only when the edit text has focus
        if (editText.hasFocus()) {
            validate(text)
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
