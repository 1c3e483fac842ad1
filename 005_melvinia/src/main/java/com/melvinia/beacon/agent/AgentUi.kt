/*
 * Serializable agent display data: name, initials and an optional image.
 */
package com.melvinia.beacon.agent

import java.io.Serializable

data class AgentUi(
    val name: String,
    val initials: String,
    val image: String?
) : Serializable
