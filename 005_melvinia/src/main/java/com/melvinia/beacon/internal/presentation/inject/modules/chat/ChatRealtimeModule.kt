package com.melvinia.beacon.internal.presentation.inject.modules.chat

import com.melvinia.beacon.chat.events.EventCountRefresher
import com.melvinia.beacon.chat.events.PusherAuthenticator
import com.melvinia.beacon.internal.data.realtime.MessageCountChecker
import com.melvinia.beacon.internal.data.realtime.RealtimeChannelFactory
import com.melvinia.beacon.internal.data.realtime.RealtimeConnector
import com.melvinia.beacon.internal.data.realtime.RealtimeEventHandler
import com.melvinia.beacon.internal.data.realtime.pusher.PusherAuthorizer
import com.melvinia.beacon.internal.data.realtime.pusher.PusherConnector
import com.melvinia.beacon.internal.data.realtime.pusher.PusherRealtimeClient
import com.melvinia.beacon.internal.data.realtime.pusher.RealtimeEventSource
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import org.koin.core.qualifier.named
import org.koin.dsl.module

const val PUSHER_AUTHORIZER = "PUSHER_AUTHORIZER"

val chatRealtime = module {

    factory {
        PusherAuthenticator(
            chatRemoteSource = get(),
            converterProvider = get()
        )
    }

    factory {
        EventCountRefresher(
            chatRemoteSource = get(),
            chatEventRepository = get(),
            chatEventProcessor = get()
        )
    }

    factory {
        RealtimeChannelFactory(converterProvider = get())
    }

    // Single, so the RealtimeEventSource and PusherConnector factories, which each build a new
    // instance per request, still share one handler and its state.
    single {
        RealtimeEventHandler(
            chatRepository = get(),
            channelFactory = get(),
            chatStateManager = get(),
            chatEventSender = get(),
            agentTypingUseCase = get(),
            agentTypingHandler = get(),
            cannedReplyHandler = get(),
            chatLocalStore = get(),
            userLineItemSaver = get()
        )
    }

    factory {
        RealtimeEventSource(realtimeEventHandler = get())
    }

    factory {
        PusherConnector(realtimeEventHandler = get())
    }

    // Single and qualified, so the options and PusherRealtimeClient get the same authorizer
    // instance. Lookups must pass named(PUSHER_AUTHORIZER), since the definition is registered
    // only under that qualifier.
    single(named(PUSHER_AUTHORIZER)) {
        PusherAuthorizer(pusherAuthenticator = get())
    }

    single {
        MessageCountChecker(
            eventCountRefresher = get(),
            chatErrorHandler = get()
        )
    }

    single<PusherOptions> {
        createPusherOptions(
            pusherAuthorizer = get(named(PUSHER_AUTHORIZER))
        )
    }

    // One client for the whole graph, built from the shared options, so every consumer uses the
    // same connection.
    single {
        Pusher("YOUR_PUSHER_APP_KEY", get<PusherOptions>())
    }

    single {
        PusherRealtimeClient(
            chatRepository = get(),
            realtimeEventSource = get(),
            pusherConnector = get(),
            pusherAuthorizer = get(named(PUSHER_AUTHORIZER)),
            pusher = get(),
            converterProvider = get()
        )
    }

    single {
        RealtimeConnector(
            messageCountChecker = get(),
            pusherRealtimeClient = get()
        )
    }
}

/**
 * The authorizer is what Pusher calls to authorize subscriptions to private and presence channels.
 */
fun createPusherOptions(pusherAuthorizer: PusherAuthorizer): PusherOptions = PusherOptions().also {
    it.setUseTLS(true)
    it.setAuthorizer(pusherAuthorizer)
    it.setCluster("examplecorp")
}
