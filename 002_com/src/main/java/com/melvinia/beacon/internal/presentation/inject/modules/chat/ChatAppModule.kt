/*
 * Registers chat control objects in Koin. The push scheduler and the controller are shared
 * singletons, while ChatMessageFactory and ChatErrorHandler are rebuilt on each request.
 */
package com.melvinia.beacon.internal.presentation.inject.modules.chat

import helpers.StringResolver
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import chatdata.ChatCache
import chatdata.ChatDatastore
import chatdata.ChatEventRepository
import chatdata.ChatMessageFactory
import chatcontrol.ChatController
import chatcontrol.ChatPushScheduler
import org.koin.core.module.Module
import org.koin.dsl.module

val chatApp: Module = module {

    single<ChatPushScheduler> {
        ChatPushScheduler(
            get<ChatDatastore>()
        )
    }

    single<ChatController> {
        ChatController(
            get<ChatEventRepository>(),
            get<StringResolver>(),
            get<ChatCache>()
        )
    }

    factory<ChatMessageFactory> {
        ChatMessageFactory()
    }

    // Each new handler still receives the singleton scheduler and controller, so all handlers act
    // on the same shared instances.
    factory<ChatErrorHandler> {
        ChatErrorHandler(
            get<ChatPushScheduler>(),
            get<ChatController>()
        )
    }

}
