/*
 * Tells DiffUtil how to match article items (by articleId) and how to compare them (by equality).
 * When both the old and new items are Success and their feedbackInfo differs, the change payload
 * is a FeedbackUpdate carrying the new info, so the adapter can touch only the feedback area.
 */
package com.melvinia.beacon.internal.presentation.ui.article

import androidx.recyclerview.widget.DiffUtil

internal object ArticleDiff {
    val itemCallback = object : DiffUtil.ItemCallback<ArticleItem>() {
        override fun areItemsTheSame(oldItem: ArticleItem, newItem: ArticleItem): Boolean =
            oldItem.articleId == newItem.articleId

        override fun areContentsTheSame(oldItem: ArticleItem, newItem: ArticleItem): Boolean {
            return oldItem == newItem
        }

        override fun getChangePayload(oldItem: ArticleItem, newItem: ArticleItem): Any? {
            val oldFeedbackListItem = oldItem as? ArticleItem.Success
            val newFeedbackListItem = newItem as? ArticleItem.Success

            // Returns null if either side is not Success or the feedback info is unchanged. A null
            // payload reaches the adapter as an empty payload list and triggers a full rebind.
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
