package com.melvinia.beacon.internal.presentation.ui.article

import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Turns a failure that escapes a coroutine of the article reducer into an error state instead of
 * crashing the app.
 */
internal class ArticleErrorHandler(
    private val reducer: BaseBeaconViewStateReducer
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        reducer.postViewState(ViewState.ViewStateError(exception))
    }
}
