/*
 * Serializable holder of agent display models.
 */
package com.melvinia.beacon.agent

import java.io.Serializable

data class AgentsUi(
    val items: List<AgentUi> = emptyList()
) : Serializable {

    /**
     * Computed once on first access; keeps only agents whose image is non-blank.
     */
    val namedItems: List<AgentUi> by lazy {
        items.filter { !it.image.isNullOrBlank() }
    }
}
