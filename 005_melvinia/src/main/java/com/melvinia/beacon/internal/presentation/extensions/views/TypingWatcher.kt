/*
 * A new TypingTimer on each edit replaces the pending one, so the stop report arrives delayMillis
 * after the last edit.
 */
package com.melvinia.beacon.internal.presentation.extensions.views

import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher

// Reports typing on every edit and reports it stopped once the timer runs out.
internal class TypingWatcher(
    private val isTyping: (Boolean) -> Unit,
    private val delayMillis: Long
) : TextWatcher {

    private var typing: Boolean = false

    fun updateTyping(value: Boolean) {
        // Only state changes reach the callback. Five quick edits give one true, then one false
        // when the timer ends.
        if (typing != value) {
            isTyping(value)
        }
        typing = value
    }

    override fun afterTextChanged(s: Editable?) {
        updateTyping(true)
        // Cancelling the earlier timer stops its expiry from reporting a stop mid-typing.
        timer?.cancel()
        timer = TypingTimer(this, delayMillis, 1500).apply { start() }
    }

    private var timer: CountDownTimer? = null

    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) {
    }

    override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int
    ) {
    }
}
