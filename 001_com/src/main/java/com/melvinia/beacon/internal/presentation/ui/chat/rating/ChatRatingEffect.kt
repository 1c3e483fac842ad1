/*
 * Defines the one-shot effects the reducer emits: closing with a skipped or completed output,
 * resetting after a send or skip, or dismissing the prompt.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.rating

internal sealed class ChatRatingEffect {
    override fun toString(): String {
        return this::class.java.simpleName
    }
    data class CloseRatingEffect(val output: RatingOutput) : ChatRatingEffect() {
        override fun toString(): String {
            return "Close(output=$output)"
        }
    }

    object ResetRating : ChatRatingEffect()
    object DismissRating : ChatRatingEffect()
}
