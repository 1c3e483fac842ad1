/*
 * Produces random UUID strings for the IdGenerator interface.
 */
package com.melvinia.beacon.chat.mapper

import java.util.UUID

internal class UuidGenerator : IdGenerator {

    override fun generateId(): String {
        return UUID.randomUUID()
            .toString()
    }
}
