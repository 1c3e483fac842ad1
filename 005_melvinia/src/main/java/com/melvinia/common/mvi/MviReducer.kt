/*
 * Holds a view state in a MediatorLiveData and one-shot events in an EventChannel, exposing both
 * as LiveData for a view. Until setState runs, reading state falls back to initialState. A
 * ViewStateStore, by default one built from name, saves and restores state through a Bundle.
 * attachScope must run before launchAction, which runs work on the configured dispatcher and sends
 * uncaught errors to the optional reporter.
 */
package com.melvinia.common.mvi

import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.distinctUntilChanged
import common.mvi.core.util.DispatcherProvider
import common.mvi.core.util.EventChannel
import common.mvi.core.util.EventWrapper
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext

abstract class MviReducer<A, S : Any, E : Any>(
        coroutineConfig: MviConfig? = null,
        viewStateStore: ViewStateStore<S>? = null
) : MviContract<A, S, E>, DefaultLifecycleObserver {

    val dispatcherProvider: DispatcherProvider? = coroutineConfig?.provider
    private val exceptionHandler: CoroutineExceptionHandler? = coroutineConfig?.logger?.let { ReducerExceptionHandler(it) }
    /**
     * Lazy because name is abstract, so it is not yet set while this base constructor runs.
     */
    private val store by lazy { viewStateStore ?: DefaultViewStateStore(name) }

    abstract val name: String

    // Cache the ViewState
    private val stateLiveData = MediatorLiveData<ViewStateHolder<S>>()
    /**
     * Emissions equal to the previous holder are dropped, so setting the same state and flag twice
     * does not notify observers again.
     */
    override fun observeViewState(): LiveData<ViewStateHolder<S>> = stateLiveData.distinctUntilChanged()
    override val state: S
        get() = stateLiveData.value?.payload ?: initialState

    // We only expose a generic LiveData<T> for the View to handle ViewEvents
    private val eventChannel = EventChannel<E>()
    override fun observeEvents(): LiveData<EventWrapper<E>> = eventChannel.observe()

    override fun setState(viewState: S, updateUi: Boolean) {
        // LiveData.setValue must be called on the main thread.
        stateLiveData.value = ViewStateHolder(viewState, updateUi)
    }

    override fun sendEvent(viewEvent: E) {
        eventChannel.post(viewEvent)
    }

    fun attachScope(scope: CoroutineScope) {
        uiScope = if (exceptionHandler != null) {
            // Adding the handler to the scope's context lets it catch failures from coroutines
            // launched in uiScope.
            scope + exceptionHandler
        } else {
            scope
        }
    }

    fun saveState(bundle: Bundle) {
        store.save(bundle, stateToSave())
    }

    fun restoreState(bundle: Bundle) {
        // If the store restores nothing, the current state is left as it is.
        store.restore(bundle)?.let { applyState(it) }
    }

    // region Reducer Coroutine
    lateinit var uiScope: CoroutineScope

    fun <T> launchAction(action: suspend () -> T) {
        if (dispatcherProvider != null) {
            // uiScope is lateinit, so this throws if attachScope was not called first.
            uiScope.launch {
                withContext(dispatcherProvider.dispatcher) { action.invoke() }
            }
        } else {
            throw IllegalStateException("No DispatcherProvider set. Please, use the appropriate constructor to provide it.")
        }
    }
    // endregion

    // Reports uncaught coroutine errors under the reducer's name
    private inner class ReducerExceptionHandler(
            private val errorReporter: ErrorReporter
    ) : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler.Key) {

        override fun handleException(context: CoroutineContext, exception: Throwable) {
            errorReporter.report(name, context, exception)
        }
    }
}
