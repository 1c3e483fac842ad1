/*
 * Registers the chat domain objects with Koin and builds the chat screen's view model from them.
 * Every class here is declared as a factory, so each resolution creates a new instance. Its
 * constructor arguments are looked up by type through get() at the moment that resolution happens.
 * The view model definition is keyed by the CHAT_SCREEN qualifier. It constructs a ChatReducer
 * from 23 such lookups and wraps it in a ReducerViewModel tagged with the same string.
 */
@file:JvmName("ChatDomainModuleKt")

package com.melvinia.beacon.internal.presentation.inject.modules.chat

import com.melvinia.beacon.chat.init.ChatAttachmentSender
import com.melvinia.beacon.chat.init.ChatEndApiCaller
import com.melvinia.beacon.chat.init.ChatEnvelopeSender
import com.melvinia.beacon.chat.init.ChatEventProcessor
import com.melvinia.beacon.chat.init.ChatEventUploader
import com.melvinia.beacon.chat.init.ChatEventLimiter
import com.melvinia.beacon.chat.init.ChatHistoryChecker
import com.melvinia.beacon.chat.init.ChatMessageSender
import com.melvinia.beacon.chat.init.ChatResetter
import com.melvinia.beacon.chat.init.ChatSessionStarter
import com.melvinia.beacon.chat.init.ChatStateProvider
import com.melvinia.beacon.chat.init.EmailSubmitUseCase
import com.melvinia.beacon.chat.init.InitChatFromRemote
import com.melvinia.beacon.chat.init.InitChatUseCase
import com.melvinia.beacon.chat.init.LineItemEventCreator
import com.melvinia.beacon.chat.init.PendingChatNotifier
import com.melvinia.beacon.chat.init.RatingSubmitter
import com.melvinia.beacon.chat.init.RealtimeUserSubscriber
import com.melvinia.beacon.chat.init.TypingEventHandler
import com.melvinia.beacon.chat.init.UserLineItemSaver
import com.melvinia.beacon.chat.init.UserNameResolver
import com.melvinia.beacon.chat.events.AgentTypingHandler
import com.melvinia.beacon.chat.events.AgentTypingUseCase
import com.melvinia.beacon.internal.presentation.mvi.base.ReducerViewModel
import com.melvinia.beacon.internal.presentation.ui.chat.ChatReducer
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Serves both as the Koin qualifier and as the first ReducerViewModel argument, so callers must
 * request the view model with named(CHAT_SCREEN) to reach this definition.
 */
const val CHAT_SCREEN = "CHAT_SCREEN"

val chatDomain = module {
    factory { ChatHistoryChecker(get(), get()) }
    factory { ChatEventLimiter() }
    // Koin matches each get() to a constructor parameter by that parameter's type when the factory
    // is resolved, so the order of declarations in this module does not matter. A type with no
    // definition fails only when this factory is first resolved.
    factory { ChatSessionStarter(get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    factory { InitChatFromRemote(get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    factory { ChatStateProvider(get(), get(), get(), get(), get()) }
    factory { InitChatUseCase(get(), get()) }
    factory { ChatResetter(get(), get(), get()) }
    factory { ChatEventUploader(get(), get(), get()) }
    factory { ChatMessageSender(get(), get(), get(), get(), get()) }
    factory { ChatAttachmentSender(get(), get(), get(), get()) }
    factory { LineItemEventCreator(get(), get()) }
    factory { ChatEndApiCaller(get(), get()) }
    factory { ChatEventProcessor(get(), get(), get()) }
    factory { AgentTypingUseCase(get(), get(), get()) }
    factory { AgentTypingHandler(get(), get()) }
    factory { RealtimeUserSubscriber(get(), get()) }
    factory { TypingEventHandler(get()) }
    factory { EmailSubmitUseCase(get(), get()) }
    factory { UserNameResolver(get(), get()) }
    factory { ChatEnvelopeSender(get(), get(), get(), get()) }
    factory { UserLineItemSaver(get(), get(), get(), get()) }
    factory { PendingChatNotifier(get(), get()) }
    factory { RatingSubmitter(get()) }
    viewModel(
        named(CHAT_SCREEN)
    ) {
        // The number of get() calls must match the constructor's parameter list, and a new reducer
        // is built each time Koin creates this view model.
        val reducer = ChatReducer(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
        return@viewModel ReducerViewModel(CHAT_SCREEN, reducer)
    }
}
