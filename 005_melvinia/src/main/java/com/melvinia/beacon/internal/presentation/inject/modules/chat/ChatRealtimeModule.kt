/*
 * Declares the Koin module that wires the Pusher-based realtime chat stack: parsers, processors
 * and listeners as factories, and the connection pieces as singles. The authorizer is registered
 * under a name, so that the Pusher options and the realtime client resolve the same instance. The
 * Pusher client is built from those options. RealtimeConnector and MessageCountChecker are
 * singles, so every caller shares one of each.
 */
package com.melvinia.beacon.internal.presentation.inject.modules.chat

import com.melvinia.beacon.chat.events.ChatEventProcessor
import com.melvinia.beacon.chat.events.EventCountRefresher
import com.melvinia.beacon.chat.events.PusherAuthenticator
import com.melvinia.beacon.internal.data.realtime.MessageCountChecker
import com.melvinia.beacon.internal.data.realtime.RealtimeConnector
import com.melvinia.beacon.internal.data.realtime.RealtimeEventHandler
import com.melvinia.beacon.internal.data.realtime.RealtimeEventParser
import com.melvinia.beacon.internal.data.realtime.pusher.PresenceChannelListener
import com.melvinia.beacon.internal.data.realtime.pusher.PusherAuthorizer
import com.melvinia.beacon.internal.data.realtime.pusher.PusherPrivateChannelEventListener
import com.melvinia.beacon.internal.data.realtime.pusher.PusherRealtimeClient
import com.melvinia.beacon.ui.BuildConfig
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Qualifier string used both to register the authorizer and at each lookup, so all of them must
 * use this constant.
 */
const val PUSHER_AUTHORIZER = "PUSHER_AUTHORIZER"

val chatRealtime = module {

    // Factory, so every get() creates a new authenticator, and no state carries over between
    // callers.
    factory {
        PusherAuthenticator(
            get(),
            get()
        )
    }

    factory {
        EventCountRefresher(
            get(),
            get(),
            get()
        )
    }

    factory {
        RealtimeEventParser(get())
    }

    factory {
        ChatEventProcessor(get())
    }

    // Single, so the private and presence channel listener factories, which each build a new
    // instance per request, still share one handler and its state.
    single {
        RealtimeEventHandler(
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
    }

    factory {
        PusherPrivateChannelEventListener(get())
    }

    factory {
        PresenceChannelListener(get())
    }

    // Named single: a plain get() of PusherAuthorizer elsewhere would not match this definition,
    // because Koin resolves by type and qualifier together.
    single(named(PUSHER_AUTHORIZER)) {
        PusherAuthorizer(get())
    }

    single {
        MessageCountChecker(
            get(),
            get()
        )
    }

    // The type is stated explicitly so that the get<PusherOptions>() below resolves to this
    // definition.
    single<PusherOptions> {
        createPusherOptions(
            get(named(PUSHER_AUTHORIZER))
        )
    }

    // Built lazily on first request, then reused, so the app holds one Pusher connection object.
    single {
        Pusher(BuildConfig.PUSHER_APP_KEY, get<PusherOptions>())
    }

    // Gets the authorizer through the same qualifier as the options, so the client and Pusher
    // share one instance.
    single {
        PusherRealtimeClient(
            get(),
            get(),
            get(),
            get(named(PUSHER_AUTHORIZER)),
            get(),
            get()
        )
    }

    single {
        RealtimeConnector(
            get(),
            get()
        )
    }
}

/**
 * The authorizer is what Pusher calls to authorize subscriptions to private and presence channels.
 * The realtime service's address comes from the settings: PUSHER_HOST if given, else the host of
 * the PUSHER_APP_CLUSTER cluster, on port PUSHER_WS_PORT.
 */
internal fun createPusherOptions(pusherAuthorizer: PusherAuthorizer): PusherOptions = PusherOptions().also {
    it.setUseTLS(BuildConfig.PUSHER_USE_TLS)
    it.setAuthorizer(pusherAuthorizer)
    if (BuildConfig.PUSHER_HOST.isEmpty()) {
        it.setCluster(BuildConfig.PUSHER_APP_CLUSTER)
    } else {
        it.setHost(BuildConfig.PUSHER_HOST)
    }
    // Both ports are set to the same value, so the connection uses PUSHER_WS_PORT whether or not
    // TLS is on.
    it.setWsPort(BuildConfig.PUSHER_WS_PORT)
    it.setWssPort(BuildConfig.PUSHER_WS_PORT)
}
