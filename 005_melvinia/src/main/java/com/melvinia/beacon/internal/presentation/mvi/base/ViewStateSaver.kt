/*
 * Saves the reducer's current state into a Bundle under a key for each view. On restore it pushes
 * that state back, marked as restoring.
 */
package com.melvinia.beacon.internal.presentation.mvi.base

import android.os.Bundle
import timber.log.Timber
import java.io.Serializable

internal class ViewStateSaver<A : Any, S : Any, E : Any>(private val viewModel: ReducerViewModel<A, S, E>) {

    /**
     * For viewName "Home" the key is "Home_SAVED_STATE".
     */
    private val savedStateKey = viewModel.viewName + "_SAVED_STATE"

    fun save(bundle: Bundle) {
        val state = viewModel.reducer.currentState()
        if (state is Serializable) {
            bundle.putSerializable(savedStateKey, state)
        } else {
            Timber.w("Called savedState with a non serializable state. Skipping.")
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun restore(bundle: Bundle) {
        val savedState = bundle.getSerializable(savedStateKey) as? S
        // A missing key leaves the current state untouched.
        if (savedState != null) {
            viewModel.reducer.pushStateImmediate(savedState, true)
        }
    }
}
