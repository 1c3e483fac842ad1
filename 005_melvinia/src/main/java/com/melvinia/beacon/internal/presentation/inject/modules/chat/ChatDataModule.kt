/*
 * Koin module that wires local chat storage: an in-memory state store, a preferences-backed local
 * store, the chat database with its DAOs, a file downloader, and three repositories built from
 * these. Every definition is a `single`, so Koin creates each one lazily on first request and
 * shares it afterwards.
 */
package com.melvinia.beacon.internal.presentation.inject.modules.chat

import com.melvinia.beacon.cache.chat.ChatEventRepository
import com.melvinia.beacon.cache.chat.ChatLocalStore
import com.melvinia.beacon.cache.chat.ChatPrefs
import com.melvinia.beacon.cache.chat.ChatRepository
import com.melvinia.beacon.cache.chat.ChatStateStore
import com.melvinia.beacon.cache.chat.Keyed
import com.melvinia.beacon.cache.chat.UserRepository
import com.melvinia.beacon.internal.data.local.db.AttachmentDao
import com.melvinia.beacon.internal.data.local.db.ChatDatabase
import com.melvinia.beacon.internal.data.local.db.ChatEnvelopeDAO
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.local.db.UnfurledMediaDao
import com.melvinia.beacon.internal.data.local.db.UserDao
import com.melvinia.beacon.internal.presentation.common.FileDownloader
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val chatData = module {

    // Local chat data

    single<Keyed> {
        // Bound only under the `Keyed` type, so callers must ask for `Keyed`; a request for
        // `ChatStateStore` finds no definition.
        ChatStateStore()
    }

    single<ChatLocalStore> {
        ChatPrefs(context = androidContext())
    }

    single {
        ChatDatabase.getInstance(context = androidContext())
    }

    single<UserDao> {
        // Every DAO comes from the one shared `ChatDatabase` singleton.
        get<ChatDatabase>().userDao()
    }

    single<ChatEventDao> {
        get<ChatDatabase>().chatEventDao()
    }

    single<ChatEnvelopeDAO> {
        get<ChatDatabase>().chatEnvelopeDao()
    }

    single<AttachmentDao> {
        get<ChatDatabase>().attachmentDao()
    }

    single<UnfurledMediaDao> {
        get<ChatDatabase>().unfurledMediaDao()
    }

    // FileDownloader
    single {
        FileDownloader(androidContext())
    }

    // Repositories

    single {
        // Each `get()` is resolved by the type of its constructor parameter. A type with no
        // definition here fails when the repository is first requested.
        UserRepository(
            get(),
            get()
        )
    }

    single {
        ChatRepository(
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }

    single {
        // Its seven dependencies are resolved by parameter type, as above.
        ChatEventRepository(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }
}
