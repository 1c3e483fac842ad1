package com.melvinia.beacon.internal.presentation.ui.conversations

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.melvinia.beacon.agent.AgentsUi
import com.melvinia.beacon.agent.toAgentUi
import com.melvinia.beacon.internal.data.extensions.relativeTime
import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi
import com.melvinia.beacon.internal.domain.model.ConversationThreadPreviewApi
import com.melvinia.beacon.internal.domain.model.PreviousMessageCreatedBy
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.presentation.common.adapter.BaseListAdapter
import com.melvinia.beacon.internal.presentation.common.widget.AgentsView
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.show
import com.melvinia.beacon.internal.presentation.extensions.views.showOrHide
import com.melvinia.beacon.internal.presentation.extensions.views.throttledClick
import com.melvinia.beacon.internal.presentation.extensions.fromHtml
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.hs_beacon_item_conversations.*
import kotlinx.android.synthetic.main.hs_beacon_item_conversations.view.*

internal class ConversationPreviewAdapter(
    itemClick: (ConversationPreviewApi) -> Unit,
    private val stringResolver: BeaconStrings
) : BaseListAdapter<ConversationPreviewApi>(ConversationDiffCallbacks.callback, itemClick) {
    override fun onCreateItemViewHolder(
        parent: ViewGroup, viewType: Int
    ): BaseListAdapter.BaseViewHolder<ConversationPreviewApi> {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.hs_beacon_item_conversations, parent, false)
        return ConversationViewHolder(view, stringResolver)
    }

    class ConversationViewHolder(
        override val containerView: View,
        private val stringResolver: BeaconStrings
    ) : BaseListAdapter.BaseViewHolder<ConversationPreviewApi>(containerView), LayoutContainer {

        /**
         * The avatar config does not depend on the item, so it is set once per holder rather than
         * on every bind.
         */
        init {
            participants.setConfig(
                AgentsView.Config.SimpleMode(R.layout.hs_beacon_view_avatar_participant, 0.2f)
            )
        }

        @SuppressLint("SetTextI18n")
        private fun bindHeader() {
            itemReceived.text = stringResolver.receivedText + ". " + stringResolver.waitingForAnAnswerText
            lastUpdatedLabel.text = stringResolver.lastUpdatedText
        }

        private fun bindSubject(item: ConversationPreviewApi) {
            // A blank or null subject falls back to the first thread's preview parsed from HTML,
            // and to an empty string if that is missing too.
            val subjectText = if (item.subject.isNullOrBlank()) {
                item.firstThread?.preview?.run { fromHtml() } ?: ""
            } else {
                item.subject
            }

            firstThread.text = subjectText
        }

        @SuppressLint("SetTextI18n")
        private fun bindLastThread(item: ConversationPreviewApi) {
            val lastThread = item.lastThread

            if (lastThread != null) {
                itemReceived.hide()
                // This may be hidden again straight away by bindLastThreadPreview when the last
                // thread is the user's own or has no author.
                this.lastThread.show()
                infoLayout.show()

                bindLastThreadPreview(lastThread)
                // The leading space separates the value from lastUpdatedLabel.
                lastUpdated.text = " ${lastThread.createdAt.relativeTime(stringResolver.justNowText)}"
            } else {
                infoLayout.hide()
                this.lastThread.hide()
            }
        }

        private fun bindLastThreadPreview(lastThread: ConversationThreadPreviewApi) {
            val createdBy = lastThread.createdBy

            if (createdBy?.isSelf() == false) {
                this.lastThread.run {
                    text = lastThread.preview
                    show()
                }
            } else {
                this.lastThread.hide()
            }
        }

        private fun bindUnreadIndicator(item: ConversationPreviewApi) {
            val lastThread = item.lastThread

            // A null customerViewed counts as viewed, so the dot appears only when it is
            // explicitly false.
            if (lastThread != null && lastThread.createdBy?.isSelf() == false) {
                unreadIndicator.showOrHide(lastThread.customerViewed == false)
            } else {
                unreadIndicator.hide()
            }
        }

        private fun bindThreadCount(item: ConversationPreviewApi) {
            if (item.lastThread != null) {
                with(totalThreads) {
                    text = item.threadCount.toString()
                    show()
                }
            } else {
                totalThreads.hide()
                unreadIndicator.hide()
            }
        }

        private fun bindAgents(item: ConversationPreviewApi) {
            val adapter = AgentsUi(item.agents.map { it.toAgentUi() })

            with(participants) {
                renderAgents(adapter, {}, false, true)
            }
        }

        private fun bindFirstThread(item: ConversationPreviewApi) {
            val firstThread = item.firstThread
            val createdBy = firstThread?.createdBy

            if (firstThread != null && createdBy != null) {
                bindReceivedLabel(createdBy, item)
            } else {
                itemReceived.hide()
            }
        }

        private fun bindReceivedLabel(createdBy: PreviousMessageCreatedBy, item: ConversationPreviewApi) {
            val isRecentAgentStartedConversation = item.lastThread == null && createdBy.isSelf()
            val isAgentStartedConversation = createdBy.isSelf()

            // isRecentAgentStartedConversation implies isAgentStartedConversation, so it must be
            // checked first.
            when {
                isRecentAgentStartedConversation -> itemReceived.show()
                // With a last thread present, the label shows when that thread is also the user's
                // own or its author is unknown.
                isAgentStartedConversation -> itemReceived.showOrHide(item.lastThread?.createdBy?.isSelf() ?: true)
                else -> itemReceived.hide()
            }
        }

        /**
         * Order matters: bindLastThread hides itemReceived and bindThreadCount hides
         * unreadIndicator, so bindFirstThread and bindUnreadIndicator must run after them for
         * their visibility to win. Every view is set on both branches because holders are
         * recycled.
         */
        override fun bind(
            item: ConversationPreviewApi,
            itemClick: ((ConversationPreviewApi) -> Unit)
        ) {
            bindHeader()
            bindSubject(item)
            bindLastThread(item)
            bindThreadCount(item)
            bindAgents(item)
            bindFirstThread(item)
            bindUnreadIndicator(item)
            // Rebinding replaces the previous listener, so a recycled row never fires for its old
            // item.
            containerView.itemRoot.throttledClick { itemClick(item) }
        }
    }
}
