/*
 * A coroutine exception handler whose only effect is logging uncaught exceptions, registered under
 * the key the caller supplies.
 */
package com.melvinia.beacon.internal.data.realtime.pusher

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

import timber.log.Timber

class PusherServiceExceptionHandler(
    key: CoroutineContext.Key<CoroutineExceptionHandler>
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    /**
     * Nothing is rethrown or cancelled here.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Timber.e(exception, "PusherService CoroutineExceptionHandler Caught $exception")
    }
}
