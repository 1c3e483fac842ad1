/*
 * Pairs a view state with whether it came from a saved-state restore.
 */
package com.melvinia.beacon.internal.presentation.mvi.base

internal data class RestorableViewState<out S : Any>(
    val viewState: S,
    val restoringState: Boolean = false
)
