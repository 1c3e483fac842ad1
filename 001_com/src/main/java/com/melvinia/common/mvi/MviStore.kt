/*
 * Extends the event sink with view state. getState defaults to getLatestState, and every posting
 * helper ends in applyState with an updateUi flag.
 */
package com.melvinia.common.mvi

import androidx.annotation.UiThread
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

interface MviStore<A : Any, S : Any, E : Any> : MviEventSink<E> {
    fun getState(): S {
        return getLatestState()
    }

    fun getLatestState(): S

    @UiThread
    fun applyState(viewState: S, updateUi: Boolean)

    fun reduceIfNeeded(
        action: A,
        previousState: S
    )

    fun postViewState(viewState: S) {
        viewState.postState()
    }

    @UiThread
    fun S.postState(
        updateUi: Boolean = true
    ) {
        applyState(this, updateUi)
    }

    /**
     * This suspending variant runs applyState on the given context, so callers off the UI thread
     * can still post state.
     */
    suspend fun S.postState(
        context: CoroutineContext,
        updateUi: Boolean = true
    ) = withContext(context) { applyState(this@postState, updateUi) }
}
