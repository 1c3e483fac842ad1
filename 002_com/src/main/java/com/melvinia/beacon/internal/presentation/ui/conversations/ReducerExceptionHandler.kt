/*
 * Coroutine exception handler that logs each uncaught exception through Timber and then posts a
 * ViewState.Error wrapping it to the reducer, so coroutine failures surface as the error state.
 */
package com.melvinia.beacon.internal.presentation.ui.conversations

import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import timber.log.Timber

class ReducerExceptionHandler(
    private val reducer: ConversationsReducer
) : AbstractCoroutineContextElement(CoroutineExceptionHandler.Key),
    CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Timber.e(exception, "CoRoutineExceptionHandler Caught $exception")
        reducer.postViewState(ViewState.Error(exception))
    }
}
