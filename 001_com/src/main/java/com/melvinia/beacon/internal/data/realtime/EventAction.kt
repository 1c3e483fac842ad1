/*
 * Maps a raw action string to a known action, falling back to Unsupported for any name not listed.
 */
package com.melvinia.beacon.internal.data.realtime

import androidx.annotation.Keep

@Keep
internal enum class EventAction(val actionName: String) {
    AGENT_DISCONNECTED("agent-disconnected"),
    Unsupported("");

    companion object {
        /**
         * Matching is exact and case-sensitive against each entry's actionName.
         */
        fun fromActionName(actionName: String): EventAction {
            return when (actionName) {
                AGENT_DISCONNECTED.actionName -> AGENT_DISCONNECTED
                else -> Unsupported
            }
        }
    }

    override fun toString(): String {
        return actionName
    }
}
