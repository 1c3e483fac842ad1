/*
 * Wipes local chat state in order: the database is reset, then the local store is cleared, then
 * the attachment cache; a throw from one step skips the later ones.
 */
package com.melvinia.beacon.chat.init

import com.melvinia.beacon.cache.chat.ChatLocalStore
import com.melvinia.beacon.internal.data.local.db.ChatDatabase
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper

internal class ChatResetter(
    private val chatDatastore: ChatLocalStore,
    private val chatDatabase: ChatDatabase,
    private val attachmentHelper: AttachmentHelper
) {

    suspend fun resetChat() {
        chatDatabase.reset()
        chatDatastore.clear()
        attachmentHelper.clearCache()
    }
}
