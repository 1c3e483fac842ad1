/*
 * Renders one chat line item in a reused row: either an animated typing indicator or linkified
 * message text, then the author's name and avatar, then a bubble background and avatar visibility
 * that depend on the neighbouring messages. bind runs these three steps in that order, and the
 * last step can undo the author step, for example hiding a name label that bindAuthorName has just
 * shown. Every view is looked up again from containerView on each call, so the holder keeps no
 * state besides that view. The adapter calls resetLoadingDots when the row is recycled, so the
 * dots animation is stopped before the row is reused.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.attachment

import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.makeInvisible
import com.melvinia.beacon.internal.presentation.extensions.views.margin
import com.melvinia.beacon.internal.presentation.extensions.views.show
import com.melvinia.beacon.internal.presentation.extensions.views.startVectorDrawableAnimation
import com.melvinia.beacon.internal.presentation.extensions.views.stopVectorDrawableAnimation
import com.melvinia.beacon.internal.presentation.extensions.linkifyWithoutFromHtml
import com.melvinia.beacon.internal.presentation.ui.chat.model.AuthorUi
import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatLineItemUi
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer

internal class AvatarMessageViewHolder(
  override val containerView: View
) : ChatBaseViewHolder<ChatLineItemUi>(containerView), LayoutContainer {

  override fun bind(event: ChatLineItemUi) {
    // Rows are reused, so each branch also clears what the other one set: the typing branch hides
    // the text, and the text branch stops the dots.
    if (event.type == ChatEventType.isTypingMessage) {
      showTypingIndicator()
    } else {
      showMessageText(event.body)
    }

    bindAuthor(event.author)
    // Must run after bindAuthor, because a grouped bubble hides the name and avatar that
    // bindAuthor may have just shown.
    bindMessage(event)
  }

  /**
   * Called by the adapter when the view of this holder is recycled.
   */
  fun resetLoadingDots() {
    containerView.findViewById<ImageView>(R.id.chatItemLoadingDots).stopVectorDrawableAnimation(true)
  }

  private fun showTypingIndicator() {
    containerView.findViewById<AppCompatTextView>(R.id.chatItemMessage).hide()
    containerView.findViewById<ImageView>(R.id.chatItemLoadingDots).show().also {
      containerView.findViewById<ImageView>(R.id.chatItemLoadingDots).startVectorDrawableAnimation(
          R.drawable.hs_beacon_loading_dots,
          true
      )
    }
  }

  private fun showMessageText(text: String) {
    // Stops the dots that an earlier typing-indicator bind may have started on this same reused
    // holder.
    containerView.findViewById<ImageView>(R.id.chatItemLoadingDots).let {
      it.stopVectorDrawableAnimation(true)
    }
    containerView.findViewById<AppCompatTextView>(R.id.chatItemMessage).run {
      show()
      containerView.findViewById<AppCompatTextView>(R.id.chatItemMessage).text = text.linkifyWithoutFromHtml()
      // Without LinkMovementMethod, links in the linkified text are drawn but do not respond to
      // taps.
      movementMethod = LinkMovementMethod.getInstance()
    }
  }

  /**
   * System authors get a text name plus an initials-only avatar; any other author has the name
   * label hidden and an avatar rendered from both initials and photo.
   */
  private fun bindAuthor(author: AuthorUi) {
    if (author.isSystem) {
      bindAuthorName(author)
    } else {
      containerView.findViewById<AppCompatTextView>(R.id.chatItemAuthorName).hide()
      containerView.findViewById<AvatarView>(R.id.chatItemAuthorAvatar).renderAvatarOrInitials(
          author.initials,
          author.photo
      )
    }
  }

  private fun bindAuthorName(author: AuthorUi) {
    containerView.findViewById<AppCompatTextView>(R.id.chatItemAuthorName).run {
      // A null or empty display name hides the label, so no blank label stays visible.
      if (author.displayName.isNullOrEmpty()) {
        hide()
      } else {
        show()
        text = author.displayName
      }
    }

    containerView.findViewById<AvatarView>(R.id.chatItemAuthorAvatar).renderInitials(author.initials)
  }

  private fun bindMessage(event: ChatLineItemUi) {
    // Rows marked isPreviousMessageLineItem keep the avatar shown and set the top margin to zero;
    // no bubble background is set in this branch.
    if (event.isPreviousMessageLineItem) {
      containerView.findViewById<AvatarView>(R.id.chatItemAuthorAvatar).show()
      containerView.findViewById<RelativeLayout>(R.id.chatItemRootContainer).margin(dpTop = 0)
    } else {
      // Otherwise styling is handed to setupViewDependingOnPreviousMessage with two lambdas. Both
      // lambdas pass on isNextFromSameAuthor, so the chosen background also depends on whether the
      // next message has the same author.
      containerView.findViewById<RelativeLayout>(R.id.chatItemRootContainer).setupViewDependingOnPreviousMessage(
          isSameAuthor = event.isPreviousFromSameAuthor,
          onSameAuthor = {
            bindGroupedBubble(event.isNextFromSameAuthor)
          },
          onNewAuthor = {
            bindInitialBubble(event.isNextFromSameAuthor)
          }
      )
    }
  }

  /**
   * Runs from onSameAuthor: it hides the name and makes the avatar invisible. isGrouped, which
   * holds the next message's same-author flag, picks the middle background when true and the
   * normal background when false.
   */
  private fun bindGroupedBubble(isGrouped: Boolean) {
    containerView.findViewById<AppCompatTextView>(R.id.chatItemAuthorName).hide()
    containerView.findViewById<AvatarView>(R.id.chatItemAuthorAvatar).makeInvisible()

    if (isGrouped) {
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

  /**
   * Runs from onNewAuthor: isInitial, which holds the next message's same-author flag, gives the
   * initial background when true and the normal one when false. The avatar is shown in both cases.
   */
  private fun bindInitialBubble(isInitial: Boolean) {
    if (isInitial) {
      containerView.findViewById<FrameLayout>(R.id.chatItemBubble).background =
          ContextCompat.getDrawable(
              containerView.findViewById<RelativeLayout>(R.id.chatItemRootContainer).context,
              R.drawable.hs_beacon_agent_chat_initial_bubble_bg
          )
    } else {
      containerView.findViewById<FrameLayout>(R.id.chatItemBubble).background =
          ContextCompat.getDrawable(
              containerView.findViewById<RelativeLayout>(R.id.chatItemRootContainer).context,
              R.drawable.hs_beacon_agent_chat_normal_bubble_bg
          )
    }

    containerView.findViewById<AvatarView>(R.id.chatItemAuthorAvatar).show()
  }
}
