/*
 * Maps action names to EventAction values, where only agent-disconnected is recognised and every
 * other name becomes Unsupported.
 */
package com.melvinia.beacon.internal.chat.model

internal enum class EventAction(val actionName: String) {
    AGENT_DISCONNECTED("agent-disconnected"),
    Unsupported("");

    /**
     * Returns the name string, e.g. agent-disconnected, not AGENT_DISCONNECTED.
     */
    override fun toString(): String = actionName

    companion object {
        fun fromActionName(actionName: String): EventAction {
            return when (actionName) {
                AGENT_DISCONNECTED.actionName -> AGENT_DISCONNECTED
                else -> Unsupported
            }
        }
    }
}
