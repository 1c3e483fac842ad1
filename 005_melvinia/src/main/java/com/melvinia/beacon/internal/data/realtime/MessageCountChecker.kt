/*
 * Runs one repeating coroutine loop per instance on the IO dispatcher. `start` cancels any earlier
 * loop, stores the callback and launches a new loop. `stop` cancels it and swaps in
 * `NoOpCallback`. Each cycle sleeps, asks `eventCountRefresher` to refresh, hands failures other
 * than cancellation to `chatErrorHandler`, then invokes the stored callback. Anything that still
 * escapes is only logged by `CoroutineErrorHandler`.
 */
package com.melvinia.beacon.internal.data.realtime

import com.melvinia.beacon.chat.events.EventCountRefresher
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * While the realtime connection is up, checks every CHECK_INTERVAL_MS whether the server holds
 * messages the device has missed (fetching them if so), then calls the callback given to start,
 * which refreshes the realtime connection if it needs it.
 */
internal class MessageCountChecker(
    private val eventCountRefresher: EventCountRefresher,
    private val chatErrorHandler: ChatErrorHandler
) {
    /**
     * `SupervisorJob` keeps the scope usable after one loop fails, so a later `start` can still
     * launch.
     */
    private val scope = CoroutineScope(
        Dispatchers.IO + SupervisorJob() + CoroutineErrorHandler(CoroutineExceptionHandler)
    )

    private var checkJob: Job? = null

    /**
     * This is read afresh on each cycle, so any call made after `stop` reaches the no-op.
     */
    private var onCountChecked: () -> Unit = NoOpCallback

    /**
     * Restarts the checks if they are already running.
     */
    fun start(onCountChecked: () -> Unit) {
        // This must come before the assignment, because `stop` resets the callback to
        // `NoOpCallback`.
        stop()
        this.onCountChecked = onCountChecked
        checkJob = scope.launch {
            while (isActive) {
                // The delay comes first, so the first check runs 30 seconds after `start`. The
                // delay is also where cancellation ends the loop.
                delay(CHECK_INTERVAL_MS)
                checkCount()
            }
        }
    }

    fun stop() {
        checkJob?.cancel()
        checkJob = null
        onCountChecked = NoOpCallback
    }

    private suspend fun checkCount() {
        try {
            eventCountRefresher.refreshEventsIfNeeded()
        } catch (e: CancellationException) {
            // Rethrowing lets `stop` end the loop instead of having the cancellation reported as a
            // chat error.
            throw e
        } catch (e: Throwable) {
            chatErrorHandler.handleError(e)
        }
        // This runs even when the refresh failed.
        onCountChecked()
    }

    object NoOpCallback : () -> Unit {
        fun doNothing() = Unit
        override fun invoke() = doNothing()
    }

    /**
     * Given `CoroutineExceptionHandler`'s key, this element sits in the context as the scope's
     * exception handler.
     */
    class CoroutineErrorHandler(key: CoroutineContext.Key<*>) : AbstractCoroutineContextElement(key),
        CoroutineExceptionHandler {

        override fun handleException(context: CoroutineContext, e: Throwable) {
            Timber.e(e, "MessageCountChecker Coroutine ExceptionHandler Caught $e")
        }
    }

    private companion object {
        /**
         * This is 30 seconds between checks.
         */
        const val CHECK_INTERVAL_MS = 30_000L
    }
}
