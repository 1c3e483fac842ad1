/*
 * Runs a block at most once per intervalMillis and drops calls in between; with 1000 ms, calls at
 * 0, 500 and 1200 ms run the first and last.
 */
package com.melvinia.beacon.internal.presentation.common

internal class Throttler(
    private val intervalMillis: Long = 1000L
) {
    private var lastRunMillis: Long = 0

    fun runThrottled(code: () -> Unit) {
        val now = System.currentTimeMillis()
        if (lastRunMillis == 0L || now - lastRunMillis > intervalMillis) {
            lastRunMillis = now
            code()
        }
    }
}
