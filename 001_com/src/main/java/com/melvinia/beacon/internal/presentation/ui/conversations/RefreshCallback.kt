/*
 * Adapts a plain lambda into a SwipeRefreshLayout refresh listener, running it on each refresh
 * gesture.
 */
package com.melvinia.beacon.internal.presentation.ui.conversations

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

internal class RefreshCallback(
    private val callback: () -> Unit
) : SwipeRefreshLayout.OnRefreshListener {

    override fun onRefresh() = callback()
}
