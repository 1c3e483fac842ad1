/*
 * Validates an input field as the user types. After each edit, if the EditText has focus, it fires
 * validationEvent and then passes the new text and the injected colors to resetIfNotEmpty on the
 * enclosing TextInputLayout.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import com.melvinia.beacon.internal.presentation.extensions.views.resetIfNotEmpty
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.melvinia.beacon.di.koin.KoinComponentHolder
import com.melvinia.beacon.internal.presentation.common.PageState
import org.koin.core.inject

internal class FocusBasedTextWatcher(
    private val editText: EditText,
    private val parentInputLayout: com.google.android.material.textfield.TextInputLayout,
    private val validationEvent: () -> Unit
) : TextWatcher, KoinComponentHolder {

    private val colors: PageState by inject()

    /**
     * The focus check means text set while the field lacks focus does not trigger validation.
     */
    override fun afterTextChanged(text: Editable) {
        if (editText.hasFocus()) {
            validate(text)
        }
    }

    private fun validate(text: Editable) {
        // The callback runs before the layout is reset.
        validationEvent()
        parentInputLayout.resetIfNotEmpty(text, colors)
    }

    /**
     * Both callbacks are required by TextWatcher and do nothing here.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }
}
