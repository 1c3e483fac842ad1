/*
 * Registers the chat push types in a Koin module, where each get() resolves a constructor argument
 * by its type from the graph. Only the foreground status monitor and the push service are
 * singletons; the others are built anew on every request.
 */
package com.melvinia.beacon.internal.presentation.inject.modules.chat

import chatconfig.ChatPushConfig
import chatevents.ChatPushEventSource
import chatpush.ChatPushController
import chatpush.ChatPushCoordinator
import chatpush.ChatPushPresenter
import chatservice.ChatPushService
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivityForegroundStatusMonitor
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * With createdAtStart false, the two singles are built lazily on first request instead of when
 * Koin starts.
 */
val chatPushModule: Module = module(createdAtStart = false) {
    factory { ChatPushConfig() }
    factory {
        ChatPushEventSource(
            get(),
            get(),
            get(),
            get(),
            get(),
        )
    }
    // A single shared instance, so every class that injects it works with the same object and its
    // state.
    single { ChatActivityForegroundStatusMonitor() }
    factory {
        ChatPushController(
            get(),
            get(),
            get(),
            get(),
        )
    }
    factory {
        ChatPushPresenter(
            get(),
            get(),
            get(),
        )
    }
    factory {
        ChatPushCoordinator(
            get(),
            get(),
            get(),
            get(),
        )
    }
    // The remaining constructor parameters keep their default values.
    single {
        ChatPushService(
            get(),
            get(),
            get(),
            get(),
        )
    }
}
