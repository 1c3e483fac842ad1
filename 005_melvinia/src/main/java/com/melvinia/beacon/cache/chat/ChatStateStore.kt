/*
 * Supplies a key that is a new random UUID string on every call.
 */
package com.melvinia.beacon.cache.chat

import java.util.UUID

internal class ChatStateStore : Keyed {

    override fun getKey(): String = UUID.randomUUID().toString()
}
