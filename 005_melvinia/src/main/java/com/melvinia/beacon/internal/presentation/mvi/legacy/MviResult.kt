package com.melvinia.beacon.internal.presentation.mvi.legacy

/**
 * What a use case hands back to a legacy reducer: a [ViewState] the reducer can post as it is.
 */
typealias MviResult = ViewState
