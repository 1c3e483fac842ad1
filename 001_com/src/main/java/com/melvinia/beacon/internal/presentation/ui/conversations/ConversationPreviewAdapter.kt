package com.melvinia.beacon.internal.presentation.ui.conversations

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.melvinia.beacon.form.model.AgentAvatarListAdapter
import com.melvinia.beacon.form.model.AgentAvatarMapper
import com.melvinia.beacon.internal.data.extensions.relativeTime
import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi
import com.melvinia.beacon.internal.domain.model.ConversationThreadPreviewApi
import com.melvinia.beacon.internal.domain.model.PreviousMessageCreatedBy
import com.melvinia.beacon.internal.presentation.common.BeaconStringProvider
import com.melvinia.beacon.internal.presentation.common.adapter.BaseListAdapter
import com.melvinia.beacon.internal.presentation.common.widget.AgentsView
import com.melvinia.beacon.internal.presentation.extensions.view.hide
import com.melvinia.beacon.internal.presentation.extensions.view.setDebouncedClickListener
import com.melvinia.beacon.internal.presentation.extensions.view.setVisible
import com.melvinia.beacon.internal.presentation.extensions.view.show
import com.melvinia.beacon.internal.presentation.extensions.fromHtml
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.hs_beacon_item_conversations.*
import kotlinx.android.synthetic.main.hs_beacon_item_conversations.view.*

class ConversationPreviewAdapter(
    itemClick: (ConversationPreviewApi) -> Unit,
    private val stringResolver: BeaconStringProvider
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
        private val stringResolver: BeaconStringProvider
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
            itemReceived.text = stringResolver.receivedText() + ". " + stringResolver.waitingForAnswerText()
            lastUpdatedLabel.text = stringResolver.lastUpdatedText()
        }

        private fun bindSubject(item: ConversationPreviewApi) {
            // A blank or null subject falls back to the first thread's preview parsed from HTML,
            // and to an empty string if that is missing too.
            val subjectText = if (item.subject.isNullOrBlank()) {
                item.firstThread?.preview?.run { fromHtml(this) } ?: ""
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
                lastUpdated.text = " ${relativeTime(lastThread.createdAt, stringResolver.justNowText())}"
            } else {
                infoLayout.hide()
                this.lastThread.hide()
            }
        }

        private fun bindLastThreadPreview(lastThread: ConversationThreadPreviewApi) {
            val createdBy = lastThread.createdBy

            if (createdBy?.isSelf == false) {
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
            if (lastThread != null && lastThread.createdBy?.isSelf == false) {
                unreadIndicator.setVisible(lastThread.customerViewed == false)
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
            val adapter = item.agents.map(AgentAvatarMapper::map).run(::AgentAvatarListAdapter)

            with(participants) {
                renderAgents(adapter, null, false, true)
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
            val isRecentAgentStartedConversation = item.lastThread == null && createdBy.isSelf
            val isAgentStartedConversation = createdBy.isSelf

            // isRecentAgentStartedConversation implies isAgentStartedConversation, so it must be
            // checked first.
            when {
                isRecentAgentStartedConversation -> itemReceived.show()
                // With a last thread present, the label shows when that thread is also the user's
                // own or its author is unknown.
                isAgentStartedConversation -> itemReceived.setVisible(item.lastThread?.createdBy?.isSelf ?: true)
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
            containerView.itemRoot.setDebouncedClickListener { itemClick(item) }
        }
    }
}
