/*
 * Logs, through Timber at error level and with the exception message, every uncaught exception
 * from the coroutines whose context holds this element. It does not rethrow, and the key it
 * registers under is the one its constructor receives.
 */
package com.melvinia.beacon.internal.data.realtime

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import timber.log.Timber

/**
 * Logs exceptions thrown by the realtime event coroutines.
 */
internal class RealtimeExceptionHandler(key: CoroutineContext.Key<*>) :
    AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(
        context: CoroutineContext,
        exception: Throwable
    ) {
        Timber.e(exception, " RealtimeEventHandler CoroutineExceptionHandler Caught ${exception.message}")
    }
}
