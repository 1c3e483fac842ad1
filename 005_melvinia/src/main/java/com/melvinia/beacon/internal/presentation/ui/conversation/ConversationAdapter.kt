/*
 * Backs a RecyclerView with the mutable items list plus an optional loading row at position
 * items.size, which exists only while loadingVisible is true. getItemAt returns null for that
 * position, and the view type, holder creation and binding all branch on it. A "show more" row's
 * click hands its position and hidden threads to the insertItems callback, and insertItemsAt
 * replaces that row with the threads it is given. Link clicks in thread bodies go to openUrlAction
 * together with the map from setLinkedArticleIds. Every list change is followed by the matching
 * notify call so that RecyclerView's positions stay in step with items.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.data.extensions.relativeTime
import com.melvinia.beacon.internal.domain.model.BeaconAttachment
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView
import com.melvinia.beacon.internal.presentation.extensions.views.formatTextAsHtmlWithImages
import com.melvinia.beacon.internal.presentation.extensions.views.handleUrlClicks
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.show
import com.melvinia.beacon.internal.presentation.extensions.views.showOrHide
import com.melvinia.beacon.state.Author
import com.melvinia.beacon.state.BeaconThreadUi
import com.melvinia.beacon.ui.R

/**
 * Rows of one conversation: its threads, "show more" rows standing for collapsed threads, and,
 * while older threads load, a loading row after the last item.
 */
internal class ConversationAdapter(
    private val conversationId: String,
    private val openAttachment: (BeaconAttachment, String) -> Unit,
    private val insertItems: (Int, List<ConversationItem>) -> Unit,
    private val stringResolver: BeaconStrings,
    private val openUrlAction: (String, Map<String, String>) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * An ArrayList, so the screen can save it in a Bundle as it is.
     */
    val items: MutableList<ConversationItem> = ArrayList()

    /**
     * Read when a link is clicked, not when a row is bound, so a new map applies to rows already
     * on screen.
     */
    private var linkedArticleIds: Map<String, String> = emptyMap()
    private var loadingVisible = false

    /**
     * For example, 4 items with the loading row showing give 5 rows, and position 4 is the loading
     * row.
     */
    override fun getItemCount(): Int = items.size + if (loadingVisible) 1 else 0

    override fun getItemViewType(position: Int): Int = when (getItemAt(position)) {
        is ConversationItem.ThreadItem -> TYPE_THREAD
        is ConversationItem.ShowMoreItem -> TYPE_SHOW_MORE
        // Any position past the end of items is the loading row.
        null -> TYPE_LOADING
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_THREAD -> ThreadViewHolder(
                inflater.inflate(R.layout.hs_beacon_item_conversation_thread, parent, false)
            )
            TYPE_SHOW_MORE -> ShowMoreViewHolder(
                inflater.inflate(R.layout.hs_beacon_item_conversation_show_more, parent, false)
            )
            else -> LoadingViewHolder(
                inflater.inflate(R.layout.hs_beacon_item_conversation_loading, parent, false)
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = getItemAt(position)) {
            is ConversationItem.ThreadItem -> (holder as ThreadViewHolder).bind(item.item)
            is ConversationItem.ShowMoreItem -> (holder as ShowMoreViewHolder).bind(item)
            // The loading row has nothing to bind.
            null -> Unit
        }
    }

    /**
     * Null for the loading row.
     */
    fun getItemAt(position: Int): ConversationItem? = items.getOrNull(position)

    fun setLinkedArticleIds(linkedArticleIds: Map<String, String>) {
        // No rows are rebound here, because the click handlers read this field when they run.
        this.linkedArticleIds = linkedArticleIds
    }

    /**
     * Replaces all rows, redrawing only those that changed.
     */
    fun submitList(newItems: List<ConversationItem>) {
        // The loading row is removed and notified first, because the diff below only covers items
        // and would be out of step if that row were still counted.
        setLoadingVisible(false)
        // The diff takes a snapshot of the old rows, because items is cleared before the updates
        // are dispatched.
        val diff = DiffUtil.calculateDiff(ItemsDiff(items.toList(), newItems))
        items.clear()
        items.addAll(newItems)
        diff.dispatchUpdatesTo(this)
    }

    /**
     * Adds rows after the ones already shown (older threads).
     */
    fun addItems(newItems: List<ConversationItem>) {
        // If the loading row is showing, it sits at position start, so the new rows go in before
        // it and it moves down.
        val start = items.size
        items.addAll(newItems)
        notifyItemRangeInserted(start, newItems.size)
    }

    /**
     * Puts [newItems] in place of the "show more" row at [position].
     */
    fun insertItemsAt(position: Int, newItems: List<ConversationItem>) {
        // For example, with a "show more" row at 2 and 3 threads, the row is removed and the
        // threads fill positions 2 to 4. At any other position the rows are only inserted.
        if (getItemAt(position) is ConversationItem.ShowMoreItem) {
            items.removeAt(position)
            notifyItemRemoved(position)
        }
        items.addAll(position, newItems)
        notifyItemRangeInserted(position, newItems.size)
    }

    fun reset() {
        // The flag and the rows both change, so the whole list is redrawn.
        loadingVisible = false
        items.clear()
        notifyDataSetChanged()
    }

    fun setLoadingVisible(visible: Boolean) {
        // Without this check, a repeated call would report a row inserted or removed that did not
        // change, and RecyclerView's count would go out of step with getItemCount.
        if (loadingVisible == visible) return
        loadingVisible = visible
        if (visible) {
            // With 5 items, the loading row is inserted at 5 and the count becomes 6.
            notifyItemInserted(items.size)
        } else {
            notifyItemRemoved(items.size)
        }
    }

    private inner class ThreadViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val avatar: AvatarView = view.findViewById(R.id.conversationThreadAvatar)
        private val author: TextView = view.findViewById(R.id.conversationThreadAuthor)
        private val date: TextView = view.findViewById(R.id.conversationThreadDate)
        private val body: TextView = view.findViewById(R.id.conversationThreadBody)
        private val attachments: LinearLayout = view.findViewById(R.id.conversationThreadAttachments)
        private val received: TextView = view.findViewById(R.id.conversationThreadReceived)

        fun bind(thread: BeaconThreadUi) {
            bindAuthor(thread)
            // The justNow text is passed in for threads that are too recent for a relative time.
            date.text = thread.createdAt.relativeTime(stringResolver.justNowText)
            bindBody(thread.body)
            bindAttachments(thread.attachments)
        }

        private fun bindAuthor(thread: BeaconThreadUi) {
            // Every view is set on each branch, because holders are recycled.
            when (val threadAuthor = thread.author) {
                is Author.SystemAuthor -> {
                    avatar.hide()
                    author.text = stringResolver.getYouText()
                    received.text = stringResolver.receivedText
                    // The customer's own last message shows that it was received.
                    received.showOrHide(thread.isLastMessage)
                }
                is Author.Customer -> {
                    avatar.renderAvatarOrInitials(threadAuthor.initials, threadAuthor.image)
                    avatar.show()
                    author.text = threadAuthor.name.orEmpty()
                    received.hide()
                }
                is Author.UnknownAuthor -> {
                    avatar.hide()
                    author.text = ""
                    received.hide()
                }
            }
        }

        private fun bindBody(html: String) {
            // The raw HTML is set as the text first, because formatTextAsHtmlWithImages works on
            // the view's current text.
            body.text = html
            body.formatTextAsHtmlWithImages()
            body.handleUrlClicks { url -> openUrlAction(url, linkedArticleIds) }
        }

        private fun bindAttachments(threadAttachments: List<BeaconAttachment>) {
            // A recycled holder still holds the previous thread's attachment views.
            attachments.removeAllViews()
            threadAttachments.forEach { attachment ->
                val attachmentView = LayoutInflater.from(itemView.context).inflate(
                    R.layout.hs_beacon_item_conversation_attachment,
                    attachments,
                    false
                ) as TextView
                attachmentView.text = attachment.filename
                // The conversation id passed in to the adapter is sent along with the attachment.
                attachmentView.setOnClickListener { openAttachment(attachment, conversationId) }
                attachments.addView(attachmentView)
            }
            // Hidden when the thread has no attachments, so an empty container takes no space.
            attachments.showOrHide(threadAttachments.isNotEmpty())
        }
    }

    private inner class ShowMoreViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val label: TextView = view.findViewById(R.id.conversationShowMore)

        fun bind(item: ConversationItem.ShowMoreItem) {
            label.text = stringResolver.getConversationShowMore()
            label.setOnClickListener {
                // The position is read at click time, because rows inserted above it may have
                // moved the row since it was bound. NO_POSITION means the row is being removed.
                val position = bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    insertItems(position, item.hiddenItems)
                }
            }
        }
    }

    private class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view)

    private class ItemsDiff(
        private val oldItems: List<ConversationItem>,
        private val newItems: List<ConversationItem>
    ) : DiffUtil.Callback() {
        override fun getOldListSize() = oldItems.size
        override fun getNewListSize() = newItems.size
        /**
         * The identity and content rules come from ConversationItemDiff.CALLBACK, so this diff
         * stays in line with that callback.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
            ConversationItemDiff.CALLBACK.areItemsTheSame(oldItems[oldItemPosition], newItems[newItemPosition])

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
            ConversationItemDiff.CALLBACK.areContentsTheSame(oldItems[oldItemPosition], newItems[newItemPosition])
    }

    /**
     * These are the view types returned by getItemViewType.
     */
    private companion object {
        const val TYPE_THREAD = 0
        const val TYPE_SHOW_MORE = 1
        const val TYPE_LOADING = 2
    }
}
