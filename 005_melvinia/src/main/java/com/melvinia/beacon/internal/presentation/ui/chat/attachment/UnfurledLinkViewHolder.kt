/*
 * Binds a link-preview row: it sets the title and description text, then picks a bubble background
 * from whether the previous and next messages have the same author. Unlike the avatar holder, it
 * never changes the name or avatar views.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.attachment

import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatUnfurledMediaUi
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer

internal class UnfurledLinkViewHolder(
  override val containerView: View
) : ChatBaseViewHolder<ChatUnfurledMediaUi>(containerView), LayoutContainer {
  override fun bind(event: ChatUnfurledMediaUi) {
    containerView.findViewById<AppCompatTextView>(R.id.chatItemUnfurledTitle).text = event.title
    containerView.findViewById<AppCompatTextView>(R.id.chatItemUnfurledDescription).text = event.description

    bindPreviewLayout(
        event.isPreviousFromSameAuthor,
        event.isNextFromSameAuthor
    )
  }

  /**
   * The onSameAuthor lambda passes isNextFromSameAuth to applyInitialBubbleHelper. The onNewAuthor
   * lambda always sets the initial background, whatever the next message is.
   */
  private fun bindPreviewLayout(isPreviousFromSameAuth: Boolean, isNextFromSameAuth: Boolean) {
    containerView.findViewById<RelativeLayout>(R.id.chatItemRootContainer).setupViewDependingOnPreviousMessage(
        isSameAuthor = isPreviousFromSameAuth,
        onSameAuthor = { applyInitialBubbleHelper(isNextFromSameAuth) },
        onNewAuthor = {
          containerView.findViewById<FrameLayout>(R.id.chatItemBubble).background =
              ContextCompat.getDrawable(
                  containerView.findViewById<RelativeLayout>(R.id.chatItemRootContainer).context,
                  R.drawable.hs_beacon_agent_chat_initial_bubble_bg
              )
        }
    )
  }

  /**
   * isInitial true selects the middle background and false selects the normal one. For example,
   * when a preview follows and precedes messages by the same author, it is called with true and
   * gets the middle bubble.
   */
  private fun applyInitialBubbleHelper(isInitial: Boolean) {
    if (isInitial) {
      containerView.findViewById<FrameLayout>(R.id.chatItemBubble).background =
          ContextCompat.getDrawable(
              containerView.findViewById<RelativeLayout>(R.id.chatItemRootContainer).context,
              R.drawable.hs_beacon_agent_chat_middle_bubble_bg
          )
    } else {
      containerView.findViewById<FrameLayout>(R.id.chatItemBubble).background =
          ContextCompat.getDrawable(
              containerView.findViewById<RelativeLayout>(R.id.chatItemRootContainer).context,
              R.drawable.hs_beacon_agent_chat_normal_bubble_bg
          )
    }
  }
}
