/*
 * Shows a line-item chat event by writing its body into the chatItemLineItemText view on each
 * bind.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.attachment

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatLineItemUi
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer

internal class LineItemViewHolder(override val containerView: View) :
    ChatBaseViewHolder<ChatLineItemUi>(containerView), LayoutContainer {

    /**
     * The text view is looked up again on every call instead of being kept in a field.
     */
    override fun bind(event: ChatLineItemUi) {
        containerView
            .findViewById<AppCompatTextView>(R.id.chatItemLineItemText)
            .apply { text = event.body }
    }
}
