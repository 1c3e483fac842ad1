package com.melvinia.common.mvi

import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.distinctUntilChanged
import app.event.DispatcherProvider
import app.event.Event
import app.event.EventQueue
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext

/**
 * Base implementation of `MviStore` which keeps the latest view state and a queue of one-off
 * events, and launches actions on the configured dispatcher.
 *
 * @param <A> - type of `MviAction` processed by reducer
 * @param <S> - type of `MviViewState` returned by reducer
 * @param <E> - type of event posted by reducer
 */
public abstract class MviReducer<A, S : Any, E> constructor(
  mviCoroutineConfig: MviCoroutineConfig? = null,
  // `this` resolves to the companion object here
  private val viewStateStore: BundleStateStore<S> = SavedStateStore(
    this::class.java.name
  )
) : DefaultLifecycleObserver,
  MviStore<A, S, E> {

  private companion object

  public val dispatcherProvider: DispatcherProvider? = mviCoroutineConfig?.dispatcherProvider

  /**
   * The handler is keyed as CoroutineExceptionHandler.Key, so adding it to a scope replaces any
   * handler that scope already had.
   */
  private val exceptionHandler: MviReducerExceptionHandler? = mviCoroutineConfig
    ?.coroutineExceptionHandler
    ?.let { exceptionHandler ->
      MviReducerExceptionHandler(
        CoroutineExceptionHandler.Key,
        exceptionHandler,
        this@MviReducer
      )
    }
  /**
   * It must be set through attachScope before launchAction, or the first access throws
   * UninitializedPropertyAccessException.
   */
  public lateinit var uiScope: CoroutineScope

  /**
   * Returns the latest view state, or `initialState` when none has been set yet.
   *
   * @return latest state of `MviStore`
   */
  override val latestState: S
    get() = viewStateLiveData.value?.viewState ?: initialState

  /**
   * Holds each state together with its updateUi flag, so the same state can be applied with or
   * without a render.
   */
  private val viewStateLiveData: MediatorLiveData<MviViewState<S>> = MediatorLiveData()
  /**
   * Emits view states, skipping consecutive duplicates.
   *
   * @return
   */
  public open fun getViewStateLiveData(): LiveData<MviViewState<S>> {
    // Consecutive values are compared with equals, so an equal state with the same flag is not
    // emitted again.
    return viewStateLiveData.distinctUntilChanged()
  }

  private val eventQueue: EventQueue<E> = EventQueue()

  /**
   * Emits one-off view events.
   *
   * @return
   */
  public open fun getEvents(): LiveData<Event<E>> {
    return eventQueue.getEvents()
  }

  /**
   * Setting LiveData.value must happen on the main thread.
   */
  public override fun applyState(viewState: S, updateUi: Boolean) {
    viewStateLiveData.value = MviViewState(viewState, updateUi)
  }

  public override fun handleEvent(viewEvent: E) {
    eventQueue.post(viewEvent)
  }

  /**
   * Sets the scope used to launch actions, adding the exception handler when one is configured.
   */
  public fun attachScope(scope: CoroutineScope) {
    // Without a configured handler, the given scope is used unchanged.
    uiScope = exceptionHandler?.let {
      scope + exceptionHandler
    } ?: scope
  }

  fun saveState(bundle: Bundle) {
    // This throws IllegalStateException when the state is neither Parcelable nor Serializable.
    viewStateStore.saveState(bundle, latestState)
  }

  fun restoreState(bundle: Bundle) {
    // When the bundle holds no saved state, the current state is left as it is.
    viewStateStore.restoreState(bundle)?.let {
      setState(it)
    }
  }

  public fun <T> launchAction(action: suspend () -> T) {
    // Actions need the dispatcherProvider from MviCoroutineConfig. Without one, they fail at once
    // instead of launching.
    if (dispatcherProvider == null) {
      throw IllegalStateException(
        "No DispatcherProvider set. Please, use the appropriate constructor " +
            "to provide it."
      )
    }
    // Starts in uiScope and then switches to the provider's dispatcher. The action's result is
    // discarded.
    uiScope.launch {
      withContext(dispatcherProvider.dispatcher) { action() }
    }
  }
}
