package com.melvinia.beacon.internal.presentation.ui.chat.rating

import com.melvinia.beacon.internal.presentation.ui.chat.model.AuthorUi

/**
 * Inputs to ChatRatingReducer. SkipRating only changes the phase, while SkipFeedback closes the
 * panel as skipped.
 */
internal sealed class ChatRatingAction {

    // Setup the chat rating screen with the assigned agent
    data class Rating(
        val assignedAgent: AuthorUi,
    ) : ChatRatingAction()

    // Expands the feedback field
    object ExpandFeedback : ChatRatingAction()

    // Collapses the feedback field
    object CollapseFeedback : ChatRatingAction()

    // The sentiment rating has been a positive experience
    object RatePositive : ChatRatingAction()

    // The sentiment rating has been a neutral experience
    object RateNeutral : ChatRatingAction()

    // The sentiment rating has been a poor experience
    object RateNegative : ChatRatingAction()

    // Closing was requested.
    // Needs handling based on state.
    object RequestClose : ChatRatingAction()

    // The user skipped the rating entirely.
    object SkipRating : ChatRatingAction()

    // The user skipped leaving feedback.
    object SkipFeedback : ChatRatingAction()

    // The text content for feedback has changed, used for calculating remaining characters
    data class FeedbackTextChanged(
        val feedback: String?,
    ) : ChatRatingAction()

    // Send the rating and any collected feedback
    data class SendRating(
        val feedback: String?
    ) : ChatRatingAction()

    // Either the rating has been sent or it was skipped.
    object CloseRating : ChatRatingAction()

    /**
     * Prints only the class name, so feedback text and agent data never reach logs.
     */
    override fun toString(): String {
        return this::class.java.simpleName
    }
}
