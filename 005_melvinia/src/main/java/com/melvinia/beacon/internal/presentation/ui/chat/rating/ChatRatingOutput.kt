/*
 * Result carried by a close effect: rating submitted or skipped.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.rating

internal sealed class ChatRatingOutput {

    object Submitted : ChatRatingOutput()

    object Skipped : ChatRatingOutput()

}
