/*
 * Two alternative Koin modules that each bind ChatRemoteSource. chatApi is backed by a network
 * service over the shared OkHttpClient, and mockChatApi reads from the app's assets. Both bind the
 * same type, so the loaded module decides which implementation consumers receive.
 */
package com.melvinia.beacon.internal.presentation.inject.modules.chat

import com.melvinia.beacon.internal.data.remote.chat.ChatApiService
import com.melvinia.beacon.internal.data.remote.chat.ChatRemoteRepository
import com.melvinia.beacon.internal.data.remote.chat.ChatRemoteSource
import com.melvinia.beacon.internal.data.remote.chat.MockChatApi
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

internal val chatApi = module {

    // The service is built once and reuses the OkHttpClient from the graph.
    single { ChatApiService.create(get<OkHttpClient>(), get()) }

    // Binding to the interface lets consumers stay unchanged when the mock module replaces this
    // one.
    single<ChatRemoteSource> {
        ChatRemoteRepository(
            get(),
            get<ChatApiService>(),
            get(),
            get()
        )
    }
}

internal val mockChatApi = module {

    single<ChatRemoteSource> {
        val assets = androidContext().assets
        MockChatApi(assets, get())
    }
}
