/*
 * Send-chat states: a list of agents to show, or the case with no avatars.
 */
package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.model.BeaconAgent

internal sealed class SendChatViewState : BeaconViewState() {
    data class Agents(val images: List<BeaconAgent>) : SendChatViewState()
    object NoAvatars : SendChatViewState()
}
