/*
 * Defines the inputs the rating reducer handles: showing the prompt for an agent, choosing one of
 * three sentiments, collapsing or expanding the feedback box, skipping, sending, closing,
 * submitting and editing the feedback text. Objects without parameters print their simple class
 * name through the base toString, while the data classes print their own fields.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.rating

import com.melvinia.beacon.internal.presentation.ui.chat.model.ChatAgent

internal sealed class ChatRatingAction {
    override fun toString(): String {
        return this::class.java.simpleName
    }

    data class ShowRating(
        val assignedAgent: ChatAgent
    ) : ChatRatingAction() {
        override fun toString(): String {
            // Logs under the label Rating rather than the class name ShowRating.
            return "Rating(assignedAgent=$assignedAgent)"
        }
    }

    object SelectPositive : ChatRatingAction()
    object SelectNeutral : ChatRatingAction()
    object SelectNegative : ChatRatingAction()
    object CollapseFeedback : ChatRatingAction()
    object ExpandFeedback : ChatRatingAction()
    object RatingSkipped : ChatRatingAction()
    data class SendRating(val feedback: String?) : ChatRatingAction() {
        override fun toString(): String {
            return "SendRating(feedback=$feedback)"
        }
    }

    object CloseRating : ChatRatingAction()
    object SubmitRating : ChatRatingAction()
    object SkipRating : ChatRatingAction()
    data class FeedbackTextChanged(val feedback: String?) : ChatRatingAction() {
        override fun toString(): String {
            return "FeedbackTextChanged(feedback=$feedback)"
        }
    }
}
