/*
 * Lets the swipe-refresh layout start a pull only while the activity's data view reports
 * canScroll() as true.
 */
package com.melvinia.beacon.internal.ui.domain.conversations

import com.melvinia.beacon.internal.ui.common.widget.refreshlayout.ViewDelegate

internal class PullDelegate(private val activity: BeaconConversationsActivity) : ViewDelegate {
  override val isReadyForPull: Boolean get() = activity.dataView.canScroll()
}
