package com.melvinia.beacon.internal.presentation.mvi.legacy

/**
 * Marker for the actions a screen dispatches to its reducer.
 */
interface ViewAction
