/*
 * Sealed set of chat header animation steps; only AnimateAgentLeft carries data, which is whether
 * agents remain.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

internal sealed class ChatHeaderAnimation {

    object Start : ChatHeaderAnimation()

    object AnimateAgentsLoaded : ChatHeaderAnimation()

    data class AnimateAgentLeft(
        val hasAgents: Boolean,
    ) : ChatHeaderAnimation()

    object AnimateChatEnded : ChatHeaderAnimation()

    object AnimateIdle : ChatHeaderAnimation()

    object AnimateDone : ChatHeaderAnimation()

    /**
     * Prints only the subclass name, so AnimateAgentLeft omits hasAgents.
     */
    override fun toString(): String = javaClass.simpleName
}
