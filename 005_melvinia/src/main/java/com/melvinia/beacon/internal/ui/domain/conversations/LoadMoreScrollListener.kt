/*
 * Bridges the shared paging scroll listener to the conversations view model: whenever the base
 * class calls onLoadMore, a LoadMore action carrying the requested page number is dispatched.
 */
package com.melvinia.beacon.internal.ui.domain.conversations

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.core.domain.conversations.ConversationsAction
import com.melvinia.beacon.internal.ui.common.paging.MoreItemsScrollListener

class LoadMoreScrollListener(private val activity: BeaconConversationsActivity, manager: LinearLayoutManager) :
    MoreItemsScrollListener(manager) {

  override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
    activity.viewModel.dispatch(ConversationsAction.LoadMore(page))
  }
}
