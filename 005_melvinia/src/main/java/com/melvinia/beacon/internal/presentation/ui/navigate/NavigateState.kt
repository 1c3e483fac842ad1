/*
 * Extra view state that signals misconfiguration and is rendered as a dedicated error.
 */
package com.melvinia.beacon.internal.presentation.ui.navigate

import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState

internal sealed class NavigateState : ViewState {
    object MisconfigurationState : NavigateState()
}
