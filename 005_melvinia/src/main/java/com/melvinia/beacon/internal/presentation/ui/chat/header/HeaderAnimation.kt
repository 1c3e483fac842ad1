/*
 * Header animation states: five singleton phases and AnimateAgentLeft, which records whether
 * agents remain.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

internal sealed class HeaderAnimation {
    /**
     * Prints the class name only, omitting hasAgents.
     */
    override fun toString(): String = javaClass.simpleName
    object AnimationIdle : HeaderAnimation()
    object AnimationStart : HeaderAnimation()
    object AnimationEnd : HeaderAnimation()
    object AnimationStop : HeaderAnimation()
    object AnimationReset : HeaderAnimation()
    data class AnimateAgentLeft(val hasAgents: Boolean) : HeaderAnimation()
}
