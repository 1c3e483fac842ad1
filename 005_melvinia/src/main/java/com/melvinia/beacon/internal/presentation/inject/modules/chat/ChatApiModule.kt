/*
 * Picks, by build type, which Koin module supplies ChatRemoteSource: a network source built on
 * ChatApiService, or one reading bundled assets. Only one of the two modules is returned, so
 * ChatRemoteSource is bound once.
 */
package com.melvinia.beacon.internal.presentation.inject.modules.chat

import com.melvinia.beacon.internal.data.remote.chat.ChatApiService
import com.melvinia.beacon.internal.data.remote.chat.ChatRemoteDataSource
import com.melvinia.beacon.internal.data.remote.chat.ChatRemoteSource
import com.melvinia.beacon.internal.data.remote.chat.MockChatDataSource
import com.melvinia.beacon.ui.BuildConfig
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

private val chatApi = module {
    single { ChatApiService.create(get(), get()) }
    // Each get() resolves the type of its constructor parameter, so all four types must be defined
    // in a loaded module.
    single<ChatRemoteSource> {
        ChatRemoteDataSource(
            get(), get(),
            get(), get()
        )
    }
}

private val mockChatApi = module {
    single<ChatRemoteSource> { MockChatDataSource(androidContext().assets, get()) }
}

fun provideChatApiModule(): Module {
    // Only a "mock" build type reads the bundled assets
    return if (BuildConfig.BUILD_TYPE == "mock") {
        mockChatApi
    } else {
        chatApi
    }
}
