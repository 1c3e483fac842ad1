/*
 * Registers the chat data layer as Koin singletons: a cache, a preferences store, a database with
 * its DAOs, file storage and three repositories. Each single is created on first request and then
 * shared, so the envelope and event repositories receive the same user repository instance.
 * ChatApiClient and ChatMessageFactory are resolved with get but not declared here, so another
 * loaded module must provide them.
 */
package com.melvinia.beacon.internal.presentation.inject.modules.chat

import storage.ChatFileStorage
import com.melvinia.beacon.internal.data.local.db.AttachmentDao
import com.melvinia.beacon.internal.data.local.db.ChatDatabase
import com.melvinia.beacon.internal.data.local.db.ChatEnvelopeDAO
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.local.db.UnfurledMediaDao
import com.melvinia.beacon.internal.data.local.db.UserDao
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import chat.ChatCache
import chat.ChatDatastore
import chat.ChatEnvelopeRepository
import chat.ChatEventRepository
import chat.ChatMessageFactory
import chat.ChatPreferencesImpl
import chat.ChatStateStoreImpl
import chat.ChatUserRepository
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val chatData = module {
    // Bound under the interface type only, so a request for ChatStateStoreImpl itself would not
    // resolve.
    single<ChatCache> { ChatStateStoreImpl() }
    single<ChatDatastore> { ChatPreferencesImpl(androidContext()) }

    // Database initialization
    single { ChatDatabase.getInstance(androidContext()) }

    // DAOs
    single { get<ChatDatabase>().userDao() }
    // Each DAO is registered under its return type, which the repositories below look up by type
    // with get.
    single { get<ChatDatabase>().chatEventDao() }
    single { get<ChatDatabase>().chatEnvelopeDao() }
    single { get<ChatDatabase>().attachmentDao() }
    single { get<ChatDatabase>().unfurledMediaDao() }

    single<ChatFileStorage> {
        ChatFileStorage(androidContext())
    }

    single<ChatUserRepository> {
        ChatUserRepository(
            userDao = get<UserDao>(),
            chatMessageFactory = get<ChatMessageFactory>()
        )
    }

    single<ChatEnvelopeRepository> {
        ChatEnvelopeRepository(
            chatApi = get<ChatApiClient>(),
            prefs = get<ChatDatastore>(),
            chatEnvelopeDao = get<ChatEnvelopeDAO>(),
            chatUserRepository = get<ChatUserRepository>(),
            chatMessageFactory = get<ChatMessageFactory>()

        )
    }

    // Resolving this also creates ChatUserRepository first if no one has requested it yet.
    single<ChatEventRepository> {
        ChatEventRepository(
            chatApi = get<ChatApiClient>(),
            prefs = get<ChatDatastore>(),
            chatEventDao = get<ChatEventDao>(),
            attachmentDao = get<AttachmentDao>(),
            unfurledMediaDao = get<UnfurledMediaDao>(),
            userRepository = get<ChatUserRepository>(),
            chatMessageFactory = get<ChatMessageFactory>()
        )
    }
}
