package com.melvinia.beacon.internal.presentation.ui.article

import androidx.recyclerview.widget.DiffUtil

object ArticleDiff {
    val itemCallback = object : DiffUtil.ItemCallback<ArticleItem>() {
        override fun areItemsTheSame(oldItem: ArticleItem, newItem: ArticleItem): Boolean =
            oldItem.id == newItem.id

        override fun areContentsTheSame(oldItem: ArticleItem, newItem: ArticleItem): Boolean {
            return oldItem == newItem
        }

        override fun getChangePayload(oldItem: ArticleItem, newItem: ArticleItem): Any? {
            val oldFeedbackListItem = oldItem as? ArticleItem.FeedbackListItem
            val newFeedbackListItem = newItem as? ArticleItem.FeedbackListItem

            return if (oldFeedbackListItem != null && newFeedbackListItem != null) {
                FeedbackAction.FeedbackUpdate(feedbackInfo = newFeedbackListItem.feedbackInfo).takeIf { update ->
                    oldFeedbackListItem.feedbackInfo != update.feedbackInfo
                }
            } else {
                null
            }
        }
    }
}
