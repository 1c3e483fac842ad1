/*
 * Contract for a screen that is drawn from reducer state and reacts to events, plus a binder that
 * connects it to its ReducerViewModel.
 */
package com.melvinia.beacon.internal.presentation.mvi.base

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.melvinia.beacon.internal.core.event.EventObserver

internal interface MviView<A : Any, S : Any, E : Any> {

    val viewModel: ReducerViewModel<A, S, E>

    fun renderState(state: S, restoring: Boolean)

    fun reactTo(event: E)

    object MviViewBinder {
        fun <A : Any, S : Any, E : Any> savedStateOf(view: MviView<A, S, E>) =
            ViewStateSaver(view.viewModel)

        // Registers the reducer as a lifecycle observer first, then observes state and events,
        // both tied to lifecycleOwner. The restoring flag of each state reaches renderState
        // unchanged.
        fun <A : Any, S : Any, E : Any> bindView(view: MviView<A, S, E>, lifecycleOwner: LifecycleOwner) {
            view.viewModel.bindLifecycle(lifecycleOwner)
            view.viewModel.stateData.observe(lifecycleOwner, Observer {
                view.renderState(it.viewState, it.restoringState)
            })
            view.viewModel.eventData.observe(
                lifecycleOwner,
                EventObserver(view::reactTo)
            )
        }
    }
}
