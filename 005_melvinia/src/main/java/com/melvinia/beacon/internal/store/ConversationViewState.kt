/*
 * States for one loaded conversation or its load failure.
 */
package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.model.BeaconConversationUI

internal sealed class ConversationViewState : BeaconViewState() {
    data class Conversation(val conversation: BeaconConversationUI) : ConversationViewState()
    /**
     * Extends Error rather than ConversationViewState, so type checks against the latter miss it.
     */
    class ConversationLoadError(error: Throwable) : BeaconViewState.Error(error)
}
