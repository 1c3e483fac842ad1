package com.melvinia.beacon.internal.data.realtime

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import timber.log.Timber

internal class MessageCountChecker {
    /**
     * A callback that does nothing.
     */
    object NoOpCallback : () -> Unit {
        fun doNothing() = Unit
        override fun invoke() = doNothing()
    }

    class CoroutineErrorHandler(key: CoroutineContext.Key<*>) : AbstractCoroutineContextElement(key),
        CoroutineExceptionHandler {

        /**
         * Only logs the exception, so a failed coroutine is recorded rather than crashing the app.
         */
        override fun handleException(context: CoroutineContext, e: Throwable) {
            Timber.e(e, "MessageCountChecker Coroutine ExceptionHandler Caught $e")
        }
    }
}
