/*
 * Logs any uncaught coroutine exception through Timber and swallows it. Installed under
 * CoroutineExceptionHandler.Key, as the reducer does, a failed rating submission is logged instead
 * of crashing the app.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.rating

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import timber.log.Timber

internal class ChatRatingExceptionHandler(key: CoroutineContext.Key<*>) :
    AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Timber.e(exception, "ChatRating unrecoverable exception caught: $exception")
    }
}
