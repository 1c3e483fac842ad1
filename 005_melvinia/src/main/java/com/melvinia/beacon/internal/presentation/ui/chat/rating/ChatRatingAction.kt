/*
 * Lists the inputs the chat rating reducer handles: showing the rating for an assigned agent,
 * picking a score, collapsing or expanding feedback, feedback edits, sending, skipping, finishing,
 * dismissing and closing. The object actions print as their simple class name.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.rating

import com.melvinia.beacon.internal.presentation.ui.chat.model.AuthorUi

internal sealed class ChatRatingAction {

    override fun toString(): String = this::class.java.simpleName

    data class Rating(val assignedAgent: AuthorUi) : ChatRatingAction()

    object PositiveRatingSelected : ChatRatingAction()

    object NeutralRatingSelected : ChatRatingAction()

    object NegativeRatingSelected : ChatRatingAction()

    object RatingDone : ChatRatingAction()

    object RatingSkipped : ChatRatingAction()

    object SkipRequested : ChatRatingAction()

    object FeedbackCollapsed : ChatRatingAction()

    object FeedbackExpanded : ChatRatingAction()

    data class FeedbackTextChanged(val feedback: String?) : ChatRatingAction()

    data class SendRating(val feedback: String?) : ChatRatingAction()

    object DismissRequested : ChatRatingAction()

    object CloseRequested : ChatRatingAction()
}
