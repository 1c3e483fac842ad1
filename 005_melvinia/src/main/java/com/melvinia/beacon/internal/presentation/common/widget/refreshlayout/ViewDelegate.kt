package com.melvinia.beacon.internal.presentation.common.widget.refreshlayout

/**
 * Tells a DelegatedSwipeRefreshLayout whether its content can still scroll up; while it can, a
 * downward drag scrolls the content instead of starting a refresh.
 */
interface ViewDelegate {
    fun isReadyForPull(): Boolean
}
