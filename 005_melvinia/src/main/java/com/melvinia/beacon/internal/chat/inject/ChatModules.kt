/*
 * Collects the Koin modules for the chat feature and adds one more module that wires the chat use
 * cases, a ChatSyncer bound as ChatBridge and a ChatManager bound as ChatCache. Every constructor
 * argument here is resolved with get(), so the listed modules must be loaded together for those
 * lookups to succeed.
 */
package com.melvinia.beacon.internal.chat.inject

import com.melvinia.beacon.core.chat.manager.ChatManager
import com.melvinia.beacon.core.chat.manager.usecase.ChatInteractor
import com.melvinia.beacon.core.chat.manager.usecase.ChatMessenger
import com.melvinia.beacon.core.chat.manager.usecase.ChatNotifier
import com.melvinia.beacon.core.chat.session.ChatSyncer
import com.melvinia.beacon.core.common.bridge.ChatBridge
import com.melvinia.beacon.core.common.data.ChatCache
import com.melvinia.beacon.core.common.inject.BeaconModules
import com.melvinia.beacon.internal.chat.inject.modules.chatApp
import com.melvinia.beacon.internal.chat.inject.modules.chatData
import com.melvinia.beacon.internal.chat.inject.modules.chatDomain
import com.melvinia.beacon.internal.chat.inject.modules.chatPushModule
import com.melvinia.beacon.internal.chat.inject.modules.chatRealtime
import com.melvinia.beacon.internal.chat.inject.modules.provideChatApiModule
import org.koin.core.module.Module
import org.koin.dsl.module

class ChatModules : BeaconModules.ModuleProvider() {

    /**
     * With createdAtStart = false nothing is built until first requested, and override = true lets
     * these definitions replace earlier ones bound to the same type.
     */
    private val chatBridge = module(createdAtStart = false, override = true) {

        // Chat
        factory {
            // A factory builds a fresh instance on every get(), so the single ChatManager keeps
            // the instances created for it.
            ChatInteractor(
                connection = get(),
                store = get(),
                chatState = get(),
                config = get())
        }
        factory {
            ChatNotifier(
                connection = get(),
                chatState = get(),
                config = get())
        }
        factory {
            ChatMessenger(
                connection = get(),
                chatState = get(),
                sessionStore = get(),
                config = get())
        }

        // Bound under the interface type, so anything asking for ChatBridge shares this one
        // ChatSyncer.
        single<ChatBridge> {
            ChatSyncer(
                    sessionStore = get()
            )
        }

        single<ChatCache> {
            ChatManager(
                transport = get(),
                api = get(),
                chatInteractor = get(),
                chatNotifier = get(),
                chatMessenger = get()
            )
        }

    }

    /**
     * The parent's modules come first and chatBridge comes last in the combined list.
     */
    override fun getModules(): List<Module> {
        return super.getModules() +
            chatApp +
            provideChatApiModule() +
            chatData +
            chatRealtime +
            chatDomain +
            chatPushModule +
            chatBridge
    }
}
