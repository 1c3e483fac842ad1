package com.melvinia.beacon.chatstore.author

import com.melvinia.beacon.internal.data.local.db.UserDB
import com.melvinia.beacon.internal.data.remote.chat.AuthorType
import com.melvinia.beacon.internal.data.remote.chat.UserApi

/**
 * idOf and idOrNull must agree on the same two placeholder values, or stored placeholders would be
 * read back as real ids.
 */
internal object UserIdResolver {

    // Users without an id get one of the placeholder ids Long.MAX_VALUE or 1
    fun idOf(userApi: UserApi) = with(userApi) {
        id
            ?: when (type) {
                // System authors and all other types get different placeholders.
                AuthorType.system -> 1L
                else -> Long.MAX_VALUE
            }
    }

    // Placeholder ids are not real user ids
    fun idOrNull(userDb: UserDB) = with(userDb) {
        id.let {
            if (it == Long.MAX_VALUE || it == 1L) null else it
        }
    }
}
