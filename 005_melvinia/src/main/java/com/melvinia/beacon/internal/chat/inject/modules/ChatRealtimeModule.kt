/*
 * Koin module that builds the chat realtime object graph around a Pusher client. Entries declared
 * with factory yield a new instance on every resolution, while single entries are created once and
 * shared. The authorizer is registered under a named qualifier, and that same instance feeds both
 * the Pusher options and the controller.
 */
package com.melvinia.beacon.internal.chat.inject.modules

import com.melvinia.beacon.core.chat.realtime.ChatRealtimeClient
import com.melvinia.beacon.core.chat.realtime.ChatRealtimeSource
import com.melvinia.beacon.core.chat.realtime.ChatRealtimeState
import com.melvinia.beacon.core.chat.realtime.pusher.ChatRealtimeController
import com.melvinia.beacon.core.chat.realtime.pusher.PusherAuthorizer
import com.melvinia.beacon.core.chat.realtime.pusher.PusherChannelBinder
import com.melvinia.beacon.core.chat.realtime.pusher.PusherEventListener
import com.melvinia.beacon.core.chat.realtime.sync.ChatConnectionManager
import com.melvinia.beacon.core.chat.realtime.sync.ChatSyncClient
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import org.koin.core.qualifier.named
import org.koin.dsl.module

private const val PUSHER_APP_KEY = "YOUR_PUSHER_APP_KEY"
private const val PUSHER_CLUSTER = "examplecluster"

// Qualifier for the authorizer handed to the Pusher options.
const val PUSHER_AUTHORIZER = "PUSHER_AUTHORIZER"

val chatRealtime = module {
    factory { ChatSyncClient(get()) }

    factory { ChatConnectionManager(get(), get(), get()) }

    factory { ChatRealtimeState() }

    // Each get() is resolved from the constructor parameter's type, so the argument order needs no
    // matching here.
    single {
        ChatRealtimeSource(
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
    }

    factory { PusherChannelBinder(get()) }
    factory { PusherEventListener(get()) }

    // Because it is qualified, an unqualified get() for PusherAuthorizer would fail to resolve it.
    single(named(PUSHER_AUTHORIZER)) { PusherAuthorizer(get()) }

    single { ChatRealtimeClient(get(), get()) }

    single { createPusherOptions(get(named(PUSHER_AUTHORIZER))) }

    // The client takes its options from the single above.
    single { Pusher(PUSHER_APP_KEY, get()) }

    single {
        ChatRealtimeController(
            get(),
            get(),
            get(),
            get(),
            get(named(PUSHER_AUTHORIZER)),
            get()
        )
    }
}

/**
 * Turns on TLS, attaches the authorizer and sets the cluster.
 */
fun createPusherOptions(pusherAuthorizer: PusherAuthorizer): PusherOptions =
    PusherOptions().apply {
        setEncrypted(true)
        setAuthorizer(pusherAuthorizer)
        setCluster(PUSHER_CLUSTER)
    }
