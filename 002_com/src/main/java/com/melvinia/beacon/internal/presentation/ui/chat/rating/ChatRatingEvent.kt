package com.melvinia.beacon.internal.presentation.ui.chat.rating

internal sealed class ChatRatingEvent {

    // Dismiss the rating panel
    object Dismiss : ChatRatingEvent()

    // Close the rating with the given output
    data class Close(
        val output: RatingOutput,
    ) : ChatRatingEvent()

    // The view has been restored from a previous state and the rating should be re-added
    object RestoreRating : ChatRatingEvent()

    /**
     * Only the class name is printed, so a Close event's output is not shown.
     */
    override fun toString(): String {
        return this::class.java.simpleName
    }
}
