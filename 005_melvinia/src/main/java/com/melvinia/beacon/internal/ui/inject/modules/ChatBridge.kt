/*
 * Registers a Koin module, flagged to override earlier definitions, that provides one shared
 * ChatBridge and one shared ChatCache backed by DefaultChatSession.
 */
package com.melvinia.beacon.internal.ui.inject.modules

import com.melvinia.beacon.core.chat.bridge.ChatBridge
import com.melvinia.beacon.core.chat.bridge.DefaultChatBridge
import com.melvinia.beacon.core.chat.data.ChatCache
import com.melvinia.beacon.core.chat.data.DefaultChatSession
import com.melvinia.beacon.core.chat.data.remote.ChatApiClient
import org.koin.dsl.module

val chatBridge =
    module(override = true) {
        single<ChatBridge> {
            DefaultChatBridge()
        }

        single<ChatCache> {
            // Resolving ChatCache fails unless some loaded module defines a ChatApiClient.
            DefaultChatSession(get<ChatApiClient>())
        }
    }
