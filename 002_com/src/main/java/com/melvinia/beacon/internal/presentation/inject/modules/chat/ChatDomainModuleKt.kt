/*
 * Declares a Koin module that wires the chat domain: it registers factory definitions for the chat
 * use-case and event classes and one named view model that wraps a ChatReducer in an MviViewModel.
 * Each constructor argument is filled by get(), which Koin resolves from the parameter's type.
 * Because every class here is registered with factory, each resolution builds a new instance, so
 * two consumers of the same class never share one. Several definitions feed others in this module,
 * such as ChatSyncManager, ChatStateStore and the reducer, while dependencies not declared here
 * must come from other modules loaded with this one.
 */
package com.melvinia.beacon.internal.presentation.inject.modules.chat

import com.melvinia.beacon.internal.presentation.ui.chat.ChatReducer
import com.melvinia.common.mvi.MviViewModel
import events.ChatEventSender
import events.ChatEventStore
import events.ChatMessageComposer
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module
import usecase.ChatConversationLoader
import usecase.ChatEnvelopeLoader
import usecase.ChatEventHandler
import usecase.ChatEventProcessor
import usecase.ChatFetcher
import usecase.ChatLoader
import usecase.ChatLocalStore
import usecase.ChatMessageDispatcher
import usecase.ChatMessageSyncer
import usecase.ChatPushBridge
import usecase.ChatPushHandler
import usecase.ChatRealtimeConnection
import usecase.ChatRealtimeHandler
import usecase.ChatRefresher
import usecase.ChatSessionSource
import usecase.ChatStateStore
import usecase.ChatSyncCoordinator
import usecase.ChatSyncManager
import usecase.PushSyncer
import usecase.RateChatUseCase

// Qualifier of the chat screen view model; also handed to its reducer.
const val CHAT_SCREEN = "CHAT_SCREEN"

/**
 * The module must be passed to Koin together with the modules that provide the remaining types,
 * such as the datastores, APIs, repositories and the chat message factory. A missing binding only
 * surfaces as a resolution error when an object that needs it is first requested, not when the
 * module is loaded.
 */
val chatDomain =
    module {

        factory {
            ChatSessionSource(
                beaconDatastore = get(),
                chatApi = get(),
            )
        }

        // Four of its dependencies come from this module: ChatRealtimeHandler, PushSyncer,
        // ChatConversationLoader and ChatSessionSource. Since they are factories, each
        // ChatSyncCoordinator gets its own copies of them.
        factory {
            ChatSyncCoordinator(
                beaconDatastore = get(),
                chatDatastore = get(),
                chatPushScheduler = get(),
                chatEnvelopeRepository = get(),
                chatRealtimeHandler = get(),
                chatConfig = get(),
                pushBeaconRepository = get(),
                settings = get(),
                pushSyncer = get(),
                chatConversationLoader = get(),
                chatSessionSource = get(),
            )
        }

        // Its chatMessageDispatcher is the ChatMessageDispatcher defined further down. Koin
        // resolves definitions lazily, so declaration order inside the module does not matter.
        factory {
            ChatEventHandler(
                beaconDatastore = get(),
                chatPushScheduler = get(),
                chatEnvelopeRepository = get(),
                chatEventRepository = get(),
                chatEventSynchronizerService = get(),
                chatMessageFactory = get(),
                chatMessageDispatcher = get(),
                chatErrorHandler = get(),
                analytics = get(),
            )
        }

        factory {
            ChatMessageSyncer(
                beaconDatastore = get(),
                chatPushScheduler = get(),
                chatEnvelopeRepository = get(),
                chatMessageFactory = get(),
                analytics = get(),
            )
        }

        // ChatSyncManager is built from the ChatMessageSyncer and ChatEventHandler factories
        // above. That makes it the deepest graph here short of the reducer: a single resolution
        // also builds a dispatcher and a refresher through the handler.
        factory {
            ChatSyncManager(
                chatMessageSyncer = get(),
                chatEventHandler = get(),
            )
        }

        factory {
            ChatLocalStore(
                chatDatastore = get(),
                chatDatabase = get(),
                attachmentHelper = get(),
            )
        }

        factory {
            ChatRealtimeHandler(
                chatEventRepository = get(),
                chatUserRepository = get(),
                chatMessageFactory = get(),
            )
        }

        factory {
            ChatFetcher(
                chatCache = get(),
                chatDatastore = get(),
                chatEventRepository = get(),
                chatEnvelopeRepository = get(),
                chatErrorHandler = get(),
            )
        }

        factory {
            ChatLoader(
                chatCache = get(),
                chatEventRepository = get(),
                chatEnvelopeRepository = get(),
                chatErrorHandler = get(),
            )
        }

        factory {
            ChatRefresher(
                chatCache = get(),
                chatEventRepository = get(),
            )
        }

        factory {
            ChatPushHandler(
                chatPushScheduler = get(),
                chatApiClient = get(),
            )
        }

        factory {
            ChatEnvelopeLoader(
                chatEnvelopeRepository = get(),
                chatEventRepository = get(),
                chatErrorHandler = get(),
            )
        }

        factory {
            ChatMessageComposer(
                chatEventRepository = get(),
                chatEnvelopeRepository = get(),
                chatMessageFactory = get(),
            )
        }

        factory {
            ChatEventSender(
                chatEventRepository = get(),
                chatApiClient = get(),
            )
        }

        factory {
            ChatEventStore(
                chatEventRepository = get(),
            )
        }

        factory {
            ChatRealtimeConnection(
                chatEnvelopeRepository = get(),
                pusherService = get(),
            )
        }

        factory {
            ChatEventProcessor(
                chatEventRepository = get(),
            )
        }

        // The ChatFetcher injected here is a separate instance from the one handed to the reducer.
        // Any state a fetcher holds is therefore not shared between the two.
        factory {
            ChatStateStore(
                beaconDatastore = get(),
                chatFetcher = get(),
            )
        }

        factory {
            PushSyncer(
                pushApi = get(),
                beaconDatastore = get(),
            )
        }

        factory {
            ChatConversationLoader(
                chatApi = get(),
                chatCache = get(),
                chatEventRepository = get(),
                beaconDatastore = get(),
            )
        }

        // Pulls in the ChatRefresher factory, so every dispatcher, and through it every
        // ChatEventHandler, carries its own refresher.
        factory {
            ChatMessageDispatcher(
                chatPushScheduler = get(),
                chatEnvelopeRepository = get(),
                stringResolver = get(),
                chatRefresher = get(),
            )
        }

        factory {
            ChatPushBridge(
                chatDatastore = get(),
                chatPushEventSource = get(),
            )
        }

        factory {
            RateChatUseCase(
                chatApi = get(),
            )
        }

        // The definition is registered under the CHAT_SCREEN qualifier, so callers must request it
        // with named(CHAT_SCREEN); an unqualified request will not match it. As an AndroidX view
        // model, the instance is kept per ViewModelStoreOwner rather than rebuilt on every
        // injection.
        viewModel(named(CHAT_SCREEN)) {
            // chatScreenTag receives the same constant that qualifies the view model, passed
            // directly instead of resolved, so the reducer's tag always equals the qualifier. All
            // other arguments, including mviScope, are resolved from the container each time a new
            // view model is created.
            MviViewModel(
                ChatReducer(
                    mviScope = get(),
                    chatScreenTag = CHAT_SCREEN,
                    chatPushScheduler = get(),
                    beaconDatastore = get(),
                    chatController = get(),
                    chatEventRepository = get(),
                    chatMessageFactory = get(),
                    chatEventSynchronizerService = get(),
                    chatSyncCoordinator = get(),
                    chatSyncManager = get(),
                    chatFetcher = get(),
                    chatLoader = get(),
                    chatLocalStore = get(),
                    chatPushHandler = get(),
                    chatRealtimeConnection = get(),
                    chatEventProcessor = get(),
                    chatStateStore = get(),
                    chatErrorHandler = get(),
                    attachmentHelper = get(),
                    chatNotificationManager = get(),
                    chatMessageSender = get(),
                    chatPushBridge = get(),
                    chatRefresher = get(),
                    stringResolver = get(),
                )
            )
        }
    }
