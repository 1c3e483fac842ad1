/*
 * Registers the chat components with Koin: the state manager and event sender are shared
 * singletons, while the mapper and error handler are built anew on each request. The error handler
 * receives those same shared singletons, so it sees the state every other consumer sees.
 */
package com.melvinia.beacon.internal.presentation.inject.modules.chat

import com.melvinia.beacon.cache.chat.ChatEventMapper
import com.melvinia.beacon.cache.chat.ChatEventRepository
import com.melvinia.beacon.cache.chat.ChatLocalStore
import com.melvinia.beacon.cache.chat.Keyed
import com.melvinia.beacon.chat.domain.ChatEventSender
import com.melvinia.beacon.chat.domain.ChatStateManager
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import org.koin.core.module.Module
import org.koin.dsl.module

val chatApp: Module = module {
    // ChatLocalStore must come from another loaded module, or Koin fails when this is first
    // resolved.
    single { ChatStateManager(get<ChatLocalStore>()) }
    single {
        ChatEventSender(
            get<ChatEventRepository>(),
            get<BeaconStrings>(),
            get<Keyed>(),
        )
    }
    // A factory, so each injection gets its own ChatEventMapper.
    factory { ChatEventMapper() }
    // A new handler per request, but its collaborators are the singletons above.
    factory {
        ChatErrorHandler(
            get<ChatStateManager>(),
            get<ChatEventSender>(),
        )
    }
}
