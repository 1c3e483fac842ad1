package com.melvinia.beacon.internal.presentation.ui.chat.rating

/**
 * Outcome of the panel, chosen from the phase in ChatRatingReducer.closeRating.
 */
sealed class RatingOutput {

    // The rating panel was closed without the rating being skipped
    object Completed : RatingOutput()

    // The rating panel was closed after the rating was skipped
    object Skipped : RatingOutput()

}
