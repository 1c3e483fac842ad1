/*
 * Registers chat objects with Koin, sharing one end-reasons and socket instance app-wide while
 * building a new mapper and flow on every lookup.
 */
package com.melvinia.beacon.internal.chat.inject.modules

import com.melvinia.beacon.chat.domain.ChatEndReasons
import com.melvinia.beacon.chat.domain.ChatFlow
import com.melvinia.beacon.chat.domain.ChatSocket
import com.melvinia.beacon.internal.chat.model.Mapper
import org.koin.dsl.module

internal val chatApp = module {
    single {
        ChatEndReasons(
            local = get()
        )
    }
    single { ChatSocket(get(), get(), get()) }
    factory { Mapper() }
    // Its two constructor arguments are resolved by type from the Koin graph when each instance is
    // created.
    factory { ChatFlow(get(), get()) }
}
