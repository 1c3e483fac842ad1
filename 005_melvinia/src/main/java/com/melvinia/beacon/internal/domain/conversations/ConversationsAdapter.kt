/*
 * Shows conversation previews in a RecyclerView through ListAdapter, which diffs each submitted
 * list with DiffCallback so that only changed rows are rebound. Each row is inflated from one
 * layout. bind fills in the subject, the last reply preview, the last-updated time, the thread
 * count, the agents and a received marker, and it sets a click listener that hands the preview to
 * itemClick. Rows are recycled, so the steps that toggle views set visibility in both branches and
 * no state is left over from a row's previous item.
 */
package com.melvinia.beacon.internal.domain.conversations

import android.support.v7.recyclerview.extensions.ListAdapter
import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.melvinia.beacon.internal.common.widget.BeaconParticipantsView
import com.melvinia.beacon.internal.core.extensions.relativeTime
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.model.BeaconConversationPreview
import com.melvinia.beacon.ui.R

internal class ConversationsAdapter(
    private val itemClick: (BeaconConversationPreview) -> Unit
) : ListAdapter<BeaconConversationPreview, ConversationsAdapter.ViewHolder>(
    DiffCallback()
) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.hs_beacon_view_conversations_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val message = getItem(position)
        holder.bind(message, itemClick)
    }

    /**
     * The holder keeps only the root view and looks up each child with findViewById on every bind.
     */
    internal class ViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(message: BeaconConversationPreview, itemClick: (BeaconConversationPreview) -> Unit) {
            renderFirstThread(message)
            renderLastThread(message)
            renderThreadCount(message)
            renderAgents(message)
            renderReceived(message)

            // The listener is replaced on each bind, so a recycled row reports its current item
            // and not the one it showed before.
            view.setOnClickListener {
                itemClick(message)
            }
        }

        private fun renderFirstThread(message: BeaconConversationPreview) {
            view.findViewById<TextView>(R.id.conversations_item_first_thread).apply {
                text = message.subject
            }
        }

        private fun renderLastThread(message: BeaconConversationPreview) {
            if (message.lastThread != null) {
                // This hide is temporary: renderReceived runs later in bind and has the final say
                // on this view's visibility.
                view.findViewById<View>(R.id.conversations_item_received).hide()

                view.findViewById<View>(R.id.conversations_item_last_thread).show()
                view.findViewById<View>(R.id.conversations_info_layout).show()

                // When the user wrote the last reply, the info layout with the timestamp stays
                // visible but the preview text is hidden.
                if (message.lastThread.createdBy.isSelf) {
                    view.findViewById<View>(R.id.conversations_item_last_thread).hide()
                } else {
                    view.findViewById<TextView>(R.id.conversations_item_last_thread).apply {
                        text = message.lastThread.preview
                        show()
                    }
                }


                view.findViewById<TextView>(R.id.conversations_item_last_updated).apply {
                    val lastUpdated =
                        relativeTime(message.lastThread.createdAt)
                    // The relative time string is passed as the format argument of the
                    // last-updated string resource.
                    text = resources.getString(R.string.hs_beacon_conversations_last_updated, lastUpdated)
                }

            } else {
                view.findViewById<View>(R.id.conversations_info_layout).hide()
                view.findViewById<View>(R.id.conversations_item_last_thread).hide()
            }
        }

        private fun renderThreadCount(message: BeaconConversationPreview) {
            // The count depends on lastThread, not on threadCount, so a conversation without a
            // last thread shows no count at all.
            if (message.lastThread != null) {
                view.findViewById<TextView>(R.id.conversations_item_total_threads).apply {
                    show()
                    text = message.threadCount.toString()
                }
            } else {
                view.findViewById<View>(R.id.conversations_item_total_threads).hide()
            }
        }

        private fun renderAgents(message: BeaconConversationPreview) {
            view.findViewById<BeaconParticipantsView>(R.id.conversations_item_agents).apply {
                if (message.agents.isNotEmpty()) {
                    renderParticipants(message.agents)
                    show()
                } else {
                    hide()
                }
            }
        }

        private fun renderReceived(message: BeaconConversationPreview) {
            // Short-circuits, so the right side is only asserted non-null when the left side holds
            infix fun Boolean.and(other: Boolean?): Boolean = this && other!!

            // Cases traced: first thread by self with no last thread shows the marker; self then
            // self also shows it; self then an agent hides it; a first thread not by self hides it
            // whatever the last thread is.
            when {
                message.firstThread.createdBy.isSelf && message.lastThread == null -> {
                    view.findViewById<View>(R.id.conversations_item_received).show()
                }
                // The left side is true here only when lastThread is non-null, because the branch
                // above handles the null case, so the right side is non-null whenever and
                // evaluates it.
                message.firstThread.createdBy.isSelf and message.lastThread?.createdBy?.isSelf -> {
                    view.findViewById<View>(R.id.conversations_item_received).show()
                }
                else -> {
                    view.findViewById<View>(R.id.conversations_item_received).hide()
                }
            }
        }
    }


    class DiffCallback : DiffUtil.ItemCallback<BeaconConversationPreview>() {
        /**
         * Rows are matched by id, so a preview whose id is unchanged is treated as the same row
         * even if its fields differ.
         */
        override fun areItemsTheSame(oldItem: BeaconConversationPreview?, newItem: BeaconConversationPreview?): Boolean =
            oldItem?.id == newItem?.id

        /**
         * Contents are compared with equals; when it returns false, the row is rebound with the
         * new preview.
         */
        override fun areContentsTheSame(oldItem: BeaconConversationPreview?, newItem: BeaconConversationPreview?): Boolean =
            oldItem == newItem
    }
}
