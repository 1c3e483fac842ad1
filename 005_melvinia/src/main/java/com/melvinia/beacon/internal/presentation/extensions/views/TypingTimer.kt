/*
 * Countdown that tells its TypingWatcher typing stopped when it expires. Ticks are ignored, so
 * only the total duration matters.
 */
package com.melvinia.beacon.internal.presentation.extensions.views

import android.os.CountDownTimer

internal class TypingTimer(
    private val watcher: TypingWatcher?,
    millisInFuture: Long,
    countDownInterval: Long
) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onFinish() {
        watcher?.updateTyping(false)
    }

    override fun onTick(millisUntilFinished: Long) {
        // Do nothing
    }
}
