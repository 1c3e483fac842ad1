/*
 * Extensions for EditText that place the cursor, build text watchers from optional lambdas and
 * report typing start and stop through TypingWatcher. They also wire focus and editor-action
 * callbacks and focus the field with the keyboard.
 */
package com.melvinia.beacon.internal.presentation.extensions.views

import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText

internal fun EditText.setTextAndSelect(text: String) {
    setText(text)
    // The selection is placed after the last character of the new text.
    setSelection(text.length)
}

internal fun EditText.moveCursorToEnd() {
    setSelection(text.length)
}

internal fun EditText.moveCursorToStart() {
    setSelection(0)
}

internal fun EditText.addTextWatcher(
    beforeChanged: ((CharSequence, Int, Int, Int) -> Unit)? = null,
    onChanged: ((CharSequence, Int, Int, Int) -> Unit)? = null,
    afterChanged: ((Editable) -> Unit)? = null
): TextWatcher {
    // Callbacks left null are skipped, so callers supply only the stage they need.
    val watcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            beforeChanged?.invoke(s, start, count, after)
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            onChanged?.invoke(s, start, before, count)
        }

        override fun afterTextChanged(s: Editable) {
            afterChanged?.invoke(s)
        }
    }
    addTextChangedListener(watcher)
    // The watcher is returned so the caller can detach it later with removeTextChangedListener.
    return watcher
}

internal fun EditText.typingListener(
    delayMillis: Long,
    isTyping: (Boolean) -> Unit
) {
    // Each call adds another watcher, so repeated calls report typing to every callback.
    addTextChangedListener(
        TypingWatcher(
            isTyping,
            delayMillis
        )
    )
}

internal fun EditText.afterTextChanged(action: (Editable) -> Unit): TextWatcher {
    return addTextWatcher(afterChanged = action)
}

internal fun EditText.onFocus(runAction: (Boolean) -> Unit) {
    onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
        runAction(hasFocus)
    }
}

internal fun EditText.onAction(
    actionId: Int = EditorInfo.IME_ACTION_DONE,
    acceptEnterKey: Boolean = false,
    runAction: () -> Unit
) {
    // Returning true consumes the event. Input matches either the given actionId or, when
    // acceptEnterKey is set, a hardware Enter key-down, which arrives as IME_NULL with a KeyEvent.
    setOnEditorActionListener { _, action, event ->
        if (
            (action == actionId) ||
            (acceptEnterKey &&
                (action == EditorInfo.IME_NULL && event.action == KeyEvent.ACTION_DOWN) &&
                (event.keyCode == KeyEvent.KEYCODE_ENTER))
        ) {
            runAction()
            true
        } else {
            false
        }
    }
}

internal fun EditText.requestKeyboardFocus() {
    requestFocus()
    showKeyboard()
}
