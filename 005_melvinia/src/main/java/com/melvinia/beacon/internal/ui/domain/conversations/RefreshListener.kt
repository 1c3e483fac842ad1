/*
 * Runs the activity's full refresh, which reloads from LoadFirst, each time the user pulls to
 * refresh.
 */
package com.melvinia.beacon.internal.ui.domain.conversations

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

internal class RefreshListener(private val activity: BeaconConversationsActivity) :
    SwipeRefreshLayout.OnRefreshListener {
  override fun onRefresh() {
    activity.refreshConversations()
  }
}
