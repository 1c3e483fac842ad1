/*
 * Registers, in one Koin module, how the chat chooser screen, the chat screen and their
 * collaborators are built. Every collaborator is a factory, so each get() makes a fresh instance,
 * and the whole graph below a reducer is rebuilt each time that reducer is resolved. Both screens
 * follow the same chain: a reducer is registered under a named qualifier, and a viewModel binding
 * typed as StateViewModel wraps it in a ReducerStore that looks the reducer up by that name.
 * Definitions are resolved lazily when requested, so their order within the module does not
 * matter.
 */
package com.melvinia.beacon.internal.chat.inject.modules

import com.melvinia.beacon.core.chat.domain.messages.ChatMessageQueue
import com.melvinia.beacon.core.chat.domain.messages.ChatMessageSource
import com.melvinia.beacon.core.common.mvi.ReducerStore
import com.melvinia.beacon.core.common.mvi.StateViewModel
import com.melvinia.beacon.internal.chat.domain.chat.ChatDomain
import com.melvinia.beacon.internal.chat.domain.chat.handlers.ChatAttachmentHandler
import com.melvinia.beacon.internal.chat.domain.chat.handlers.ChatConnectionHandler
import com.melvinia.beacon.internal.chat.domain.chat.handlers.ChatDomainStore
import com.melvinia.beacon.internal.chat.domain.chat.handlers.ChatInbox
import com.melvinia.beacon.internal.chat.domain.chat.handlers.ChatInteractor
import com.melvinia.beacon.internal.chat.domain.chat.handlers.ChatLoader
import com.melvinia.beacon.internal.chat.domain.chat.handlers.ChatLocalStore
import com.melvinia.beacon.internal.chat.domain.chat.handlers.ChatMessageProcessor
import com.melvinia.beacon.internal.chat.domain.chat.handlers.ChatSessionHandler
import com.melvinia.beacon.internal.chat.domain.chat.handlers.ChatSocketHandler
import com.melvinia.beacon.internal.chat.domain.chat.handlers.ChatStateHolder
import com.melvinia.beacon.internal.chat.domain.chat.handlers.ChatStatusHandler
import com.melvinia.beacon.internal.chat.domain.chat.handlers.ChatUserHandler
import com.melvinia.beacon.internal.chat.domain.chooser.ChatChooser
import com.melvinia.beacon.internal.chat.domain.chooser.ChatRouter
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Qualifier names pair each StateViewModel binding with its reducer; a lookup only matches when it
 * passes the same name used at registration, and the two screen names keep the two StateViewModel
 * bindings apart.
 */
internal const val CHOOSER_SCREEN = "CHOOSER_SCREEN"
internal const val CHOOSER_REDUCER = "CHOOSER_REDUCER"
internal const val CHAT_SCREEN = "CHAT_SCREEN"
internal const val CHAT_REDUCER = "CHAT_REDUCER"

val chatDomain =
    module {

        //helpers
        factory {
            // Built fresh for each ChatChooser, which is its only consumer in this module.
            ChatRouter(
                datastore = get(),
                chatApi = get()
            )
        }

        //CHAT CHOOSER
        factory(qualifier = named(CHOOSER_REDUCER)) {
            // Registered under CHOOSER_REDUCER so the chooser ReducerStore can select it by name
            // rather than by type alone.
            ChatChooser(
                chatRouter = get()
            )
        }

        // Koin's viewModel DSL ties this ReducerStore to the Android ViewModel lifecycle, so the
        // ChatChooser it receives lives as long as that ViewModel instead of being rebuilt on
        // every lookup.
        viewModel<StateViewModel>(qualifier = named(CHOOSER_SCREEN)) {
            ReducerStore(
                reducer = get(named(CHOOSER_REDUCER))
            )
        }

        //CHAT DOMAIN
        factory {
            // ChatAttachmentHandler is declared further down; this still works because get() runs
            // only when an instance is requested, after the whole module is loaded.
            ChatInteractor(
                datastore = get(),
                chatEndReasons = get(),
                chatRepository = get(),
                chatDataSource = get(),
                chatAttachmentHandler = get(),
                articleRepository = get(),
                deviceInfo = get(),
                threadExecutor = get()
            )
        }

        factory {
            // Each ChatSessionHandler gets its own new ChatDomainStore from the factory below, so
            // no two session handlers share one.
            ChatSessionHandler(
                datastore = get(),
                chatEndReasons = get(),
                chatRepository = get(),
                chatDataSource = get(),
                chatRealtimeController = get(),
                mapper = get(),
                chatDomainStore = get(),
                chatFlow = get(),
                chatStore = get()
            )
        }

        factory {
            ChatStatusHandler(
                datastore = get(),
                chatEndReasons = get(),
                chatRepository = get(),
                mapper = get(),
                chatStore = get()
            )
        }

        factory {
            ChatLocalStore(
                chatLocalSource = get(),
                chatDatabase = get(),
                androidNotifications = get(),
                articleViewModel = get()
            )
        }

        factory {
            ChatAttachmentHandler(
                chatDataSource = get(),
                chatConversationRepository = get(),
                mapper = get()
            )
        }

        factory {
            ChatSocketHandler(
                chatRemoteSource = get(),
                chatLocalSource = get(),
                chatDataSource = get(),
                chatRepository = get(),
                mapper = get(),
                chatFlow = get()
            )
        }

        factory {
            ChatMessageProcessor(
                chatRemoteSource = get(),
                chatDataSource = get(),
                chatRepository = get(),
                mapper = get(),
                chatFlow = get()
            )
        }

        factory {
            ChatStateHolder(
                chatRemoteSource = get(),
                chatDataSource = get(),
                mapper = get()
            )
        }

        factory {
            ChatUserHandler(
                chatEndReasons = get(),
                chatApi = get()
            )
        }

        factory {
            ChatDomainStore(
                chatRepository = get(),
                chatDataSource = get(),
                chatFlow = get()
            )
        }

        factory {
            ChatMessageSource(
                chatDataSource = get(),
                chatRepository = get(),
                mapper = get()
            )
        }

        // Written with its full package path because it is not imported; its chatDataSource
        // argument is resolved by parameter type, like every other get() here.
        factory {
            com.melvinia.beacon.core.chat.domain.messages.ChatDataSource(
                chatDataSource = get(),
                chatApi = get()
            )
        }

        factory {
            ChatMessageQueue(
                chatDataSource = get()
            )
        }

        factory {
            ChatInbox(
                chatRepository = get(),
                mapper = get(),
                chatRealtimeController = get()
            )
        }

        factory {
            ChatLoader(
                chatDataSource = get(),
                mapper = get()
            )
        }

        factory {
            // Because ChatSocketHandler is a factory, a ChatDomain ends up with two separate
            // ChatSocketHandler instances: the one passed to it directly and the one inside this
            // ChatConnectionHandler. Any state they share must come through their injected
            // dependencies.
            ChatConnectionHandler(
                datastore = get(),
                chatSocketHandler = get()
            )
        }

        factory(qualifier = named(CHAT_REDUCER)) {
            // The chat reducer receives most handlers above directly; ChatAttachmentHandler
            // reaches it only through ChatInteractor, and ChatDomainStore only through
            // ChatSessionHandler.
            ChatDomain(
                chatEndReasons = get(),
                datastore = get(),
                chatSocket = get(),
                chatDataSource = get(),
                mapper = get(),
                chatRealtimeController = get(),
                chatInteractor = get(),
                chatSessionHandler = get(),
                chatStatusHandler = get(),
                chatSocketHandler = get(),
                chatMessageProcessor = get(),
                chatLocalStore = get(),
                chatUserHandler = get(),
                chatInbox = get(),
                chatLoader = get(),
                chatConnectionHandler = get(),
                chatFlow = get(),
                articleViewModel = get()
            )
        }

        // Resolving StateViewModel with CHAT_SCREEN builds a ReducerStore around a newly built
        // ChatDomain, which in turn triggers construction of every handler factory that ChatDomain
        // depends on.
        viewModel<StateViewModel>(qualifier = named(CHAT_SCREEN)) {
            ReducerStore(
                reducer = get(named(CHAT_REDUCER))
            )
        }


    }
