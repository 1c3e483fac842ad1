/*
 * Adds editing helpers to EditText: cursor placement, text-change and focus listeners, editor
 * actions and keyboard focus. addTextWatcher turns optional lambdas into one TextWatcher and
 * returns it, so the caller can remove it later, and afterTextChanged builds on it. Text watchers
 * add up, while onFocus and onAction replace any earlier listener.
 */
package com.melvinia.beacon.internal.presentation.extensions.view

import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText

@Suppress("UNUSED")
internal fun EditText.setTextAndSelect(text: String) {
    setText(text)
    // A selection at text.length puts the cursor after the last character: with "hello" it lands
    // at 5.
    setSelection(text.length)
}

@Suppress("UNUSED")
internal fun EditText.moveCursorToEnd() {
    setSelection(text.length)
}

@Suppress("UNUSED")
internal fun EditText.moveCursorToStart() {
    setSelection(0)
}

internal fun EditText.addTextWatcher(
        beforeChange: ((CharSequence, Int, Int, Int) -> Unit)? = null,
        textChange: ((CharSequence, Int, Int, Int) -> Unit)? = null,
        afterChange: ((Editable) -> Unit)? = null
): TextWatcher {
    val textWatcher = object : TextWatcher {
        // A missing lambda falls back to Unit, so that callback does nothing.
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = beforeChange?.invoke(s, start, count, after)
                ?: Unit

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = textChange?.invoke(s, start, before, count)
                ?: Unit

        override fun afterTextChanged(s: Editable) = afterChange?.invoke(s) ?: Unit
    }

    addTextChangedListener(textWatcher)
    return textWatcher
}

internal fun EditText.typingListener(timeout: Long, isTyping: (Boolean) -> Unit) {
    addTextChangedListener(TypingTextWatcher(isTyping, timeout))
}

internal fun EditText.afterTextChanged(action: (Editable) -> Unit) = addTextWatcher(afterChange = action)

internal fun EditText.onFocus(runAction: (Boolean) -> Unit) = this.setOnFocusChangeListener { _, hasFocus -> runAction(hasFocus) }

internal fun EditText.onAction(actionId: Int = EditorInfo.IME_ACTION_DONE, handleEnterKey: Boolean = false, runAction: () -> Unit) {
    setOnEditorActionListener { _, editorActionId, event ->
        if (editorActionId == actionId) {
            runAction()
            return@setOnEditorActionListener true
        }
        // With handleEnterKey, a hardware Enter press arrives as IME_NULL. Only its ACTION_DOWN
        // event runs the action, so one press and release trigger it once.
        if (handleEnterKey && editorActionId == EditorInfo.IME_NULL) {
            if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                runAction()
                return@setOnEditorActionListener true
            }
        }
        return@setOnEditorActionListener false
    }

}

internal fun EditText.requestKeyboardFocus() {
    requestFocus()
    showKeyboard()
}
