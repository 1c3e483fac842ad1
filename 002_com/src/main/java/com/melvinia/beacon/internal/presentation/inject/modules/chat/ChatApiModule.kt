/*
 * Wires the chat network layer into Koin. One ChatApiService is built from the injected
 * OkHttpClient and ChatServiceConfig. A RemoteChatApiClient is then bound as the ChatApiClient on
 * top of that service. The asset-backed module binds the same ChatApiClient type, but
 * provideChatApiModule returns only the remote module.
 */
package com.melvinia.beacon.internal.presentation.inject.modules.chat

import network.ChatServiceConfig
import helpers.AttachmentHelper
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatApiService
import com.melvinia.beacon.internal.data.remote.chat.MockChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.RemoteChatApiClient
import chatdata.ChatDatastore
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

private val chatApi: Module = module {
    // As a single, Koin builds this service once and reuses it, so RemoteChatApiClient receives
    // the same instance as any other ChatApiService consumer.
    single<ChatApiService> {
        ChatApiService.Factory.create(
            get<OkHttpClient>(),
            get<ChatServiceConfig>()
        )
    }

    single<ChatApiClient> {
        RemoteChatApiClient(
            get<BeaconDatastore>(),
            get<ChatApiService>(),
            get<ChatDatastore>(),
            get<AttachmentHelper>()
        )
    }
}

// Client backed by the app's assets; not handed out by provideChatApiModule
private val mockChatApi: Module = module {
    single<ChatApiClient> {
        MockChatApiClient(
            androidContext().assets,
            get<ChatServiceConfig>()
        )
    }
}

fun provideChatApiModule(): Module {
    return chatApi
}
