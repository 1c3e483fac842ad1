/*
 * One-off effects the rating reducer emits: close the rating view, dismiss, or close with a
 * result.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.rating

internal sealed class ChatRatingEffect {

    override fun toString(): String = this::class.java.simpleName

    object CloseRating : ChatRatingEffect()

    object Dismiss : ChatRatingEffect()

    data class Close(val output: ChatRatingOutput) : ChatRatingEffect()

}
