/*
 * Pairs a view state with an updateUi flag that defaults to true.
 */
package com.melvinia.common.mvi

data class MviViewState<S : Any>(
    val viewState: S,
    val updateUi: Boolean = true
)
