/*
 * Fills a chat row for unfurled media: three views are found once when the holder is built, and
 * each bind writes the event's title and description and passes its same-author flag to the root
 * container.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.attachment

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatUnfurledMediaUi
import com.melvinia.beacon.ui.R

internal class UnfurledViewHolder(view: View) : ChatBaseViewHolder<ChatUnfurledMediaUi>(view) {
    /**
     * The layout must contain all three ids, since each view is reused on every bind.
     */
    private val rootContainer: ViewGroup =
        view.findViewById(R.id.chatItemRootContainer)
    private val titleView: TextView =
        view.findViewById(R.id.chatItemUnfurledTitle)
    private val descriptionView: TextView =
        view.findViewById(R.id.chatItemUnfurledDescription)

    override fun bind(event: ChatUnfurledMediaUi) {
        titleView.text = event.title
        descriptionView.text = event.description
        rootContainer.setupViewDependingOnPreviousMessage(event.isPreviousFromSameAuthor)
    }
}
