/*
 * Connects a view to its reducer. bind attaches the reducer to the lifecycle, renders only states
 * flagged for a UI update, and passes each one-off event to reactTo.
 */
package com.melvinia.common.mvi

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import app.event.EventObserver

public interface MviView<A, S, E> {

  public val reducer: MviViewModel<A, S, E>

  public fun render(state: S)

  public fun reactTo(event: E)

  public fun bind(lifecycleOwner: LifecycleOwner) {
    reducer.bindLifecycle(lifecycleOwner)
    reducer.state.observe(lifecycleOwner, Observer { viewState ->
      if (viewState.isUpdateUi) {
        render(viewState.viewState)
      }
    })
    reducer.events.observe(lifecycleOwner, EventObserver(this::reactTo))
  }
}
