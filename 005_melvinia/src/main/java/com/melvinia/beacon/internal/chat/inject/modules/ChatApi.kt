/*
 * Builds the Koin module that supplies ChatApi: either a ChatRepository wired from the graph's
 * datastore, Retrofit service, local source and article view model, or a MockChatApi that reads
 * from the app assets. The choice follows the build type.
 */
package com.melvinia.beacon.internal.chat.inject.modules

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.data.local.chat.ChatLocalSource
import com.melvinia.beacon.internal.chat.api.ChatApi
import com.melvinia.beacon.internal.chat.api.ChatApiService
import com.melvinia.beacon.internal.chat.api.ChatRepository
import com.melvinia.beacon.internal.chat.api.MockChatApi
import com.melvinia.beacon.internal.ui.common.ArticleViewModel
import com.melvinia.beacon.ui.BuildConfig
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

private val chatApi = module {
    // Singleton built from whatever OkHttpClient the Koin graph provides; a loaded module must
    // declare that client.
    single<ChatApiService> {
        ChatApiService.getInstance(get<OkHttpClient>())
    }
    // The get calls resolve when ChatApi is first requested, so all four dependencies must be
    // registered by then or Koin fails at that point.
    single<ChatApi> {
        ChatRepository(
            get<BeaconDatastore>(),
            get<ChatApiService>(),
            get<ChatLocalSource>(),
            get<ArticleViewModel>()
        )
    }
}

private val mockChatApi = module {
    single<ChatApi> {
        MockChatApi(androidContext().assets)
    }
}

internal fun provideChatApiModule(): Module {
    // the build type is fixed at compile time; only mock builds use the mock API
    return if (BuildConfig.BUILD_TYPE == "mock") {
        mockChatApi
    } else {
        chatApi
    }
}
