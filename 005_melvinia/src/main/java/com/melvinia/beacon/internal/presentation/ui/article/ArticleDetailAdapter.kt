/*
 * Shows article items in a RecyclerView, one ArticleDetailItemView per item, and uses ArticleDiff
 * to decide how each item changes. When the diff gives FeedbackAction.FeedbackUpdate payloads,
 * only the feedback area of the bound view is shown or hidden, and the item is not rebound. With
 * no payload, the item is fully rebound along with the current animation flag and click handlers.
 * The view holder also tells the card-stack animator whether to animate. It says yes once at most,
 * and only for the holder at position 0 whose item is not Loading.
 */
package com.melvinia.beacon.internal.presentation.ui.article

import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.presentation.common.widget.stack.CardStackViewAnimatorHelper

internal class ArticleDetailAdapter(
    private val clicks: ArticleDetailItemView.ArticleDetailItemClicks,
) : ListAdapter<ArticleItem, ArticleDetailAdapter.ArticleDetailViewHolder>(ArticleDiff.itemCallback) {

    /**
     * Read only during a full bind, so changing it affects only items bound afterwards and does
     * not refresh any item by itself.
     */
    var animationsEnabled: Boolean = false

    private fun bindFeedbackUpdate(
        holder: ArticleDetailViewHolder,
        update: FeedbackAction.FeedbackUpdate,
    ) {
        update.feedbackInfo.let { feedbackInfo ->
            if (!feedbackInfo.ignoreError) {
                when {
                    // This case is checked first so that a send in progress with no feedback left
                    // yet hides the area instead of falling into the show branch below.
                    feedbackInfo.isSendingFeedback && feedbackInfo.hasLeftFeedBack.not() -> holder.hideFeedback()
                    // A send in progress after feedback was already left, or a send error, shows
                    // the area. Every other combination leaves it unchanged.
                    feedbackInfo.isSendingFeedback || feedbackInfo.errorSendingFeedback -> holder.showFeedback()
                    else -> Unit
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArticleDetailViewHolder {
        val context = parent.context
        return ArticleDetailViewHolder(ArticleDetailItemView(context))
    }

    override fun onBindViewHolder(
        holder: ArticleDetailViewHolder,
        position: Int,
        payloads: List<Any>,
    ) {
        when {
            // Empty payloads mean a full rebind through the two-argument overload. Payloads of any
            // type other than FeedbackUpdate are ignored.
            payloads.isEmpty() -> onBindViewHolder(holder, position)
            else -> {
                payloads.forEach { payload ->
                    when (payload) {
                        is FeedbackAction.FeedbackUpdate -> bindFeedbackUpdate(holder, payload)
                    }
                }
            }
        }
    }

    override fun onBindViewHolder(holder: ArticleDetailViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item, animationsEnabled, clicks)
    }

    class ArticleDetailViewHolder(private val articleView: ArticleDetailItemView) :
        RecyclerView.ViewHolder(articleView), CardStackViewAnimatorHelper {

        private var item: ArticleItem? = null
        /**
         * This is not reset in bind, so a holder that has animated once never animates again, even
         * after it is rebound to another item.
         */
        private var animated: Boolean = false

        fun bind(
            article: ArticleItem,
            animate: Boolean,
            clicks: ArticleDetailItemView.ArticleDetailItemClicks,
        ) {
            item = article
            articleView.bind(article, adapterPosition, animate, clicks)
        }

        /**
         * Example: the first call on a holder at position 0 holding a Success item returns true
         * and sets animated. Every later call on that holder returns false.
         */
        override fun shouldAnimate(): Boolean {
            val animate = animated == false &&
                (adapterPosition == 0) &&
                ((item is ArticleItem.Loading).not())

            if (animate) {
                animated = true
            }
            return animate
        }

        fun showFeedback() {
            articleView.showFeedback()
        }

        fun hideFeedback() {
            articleView.hideFeedback()
        }
    }
}
