/*
 * Registers the chat data layer as Koin singletons: the remote and local chat sources, the chat
 * database and its DAOs, and three repositories built from them. Koin resolves each `get` lazily
 * when a definition is first requested. The same repository instance and sources are shared by
 * every class that depends on them.
 */
package com.melvinia.beacon.internal.chat.inject.modules

import com.melvinia.beacon.data.chat.repository.AndroidChatStore
import com.melvinia.beacon.data.chat.repository.ChatConversationRepository
import com.melvinia.beacon.data.chat.repository.ChatDataSource
import com.melvinia.beacon.data.chat.repository.ChatLocalSource
import com.melvinia.beacon.data.chat.repository.ChatRemoteSource
import com.melvinia.beacon.data.chat.repository.ChatRepository
import com.melvinia.beacon.data.chat.repository.ChatSessionFactory
import com.melvinia.beacon.internal.chat.api.ChatApi
import com.melvinia.beacon.internal.chat.data.local.db.ChatAttachmentDao
import com.melvinia.beacon.internal.chat.data.local.db.ChatConversationDao
import com.melvinia.beacon.internal.chat.data.local.db.ChatDatabase
import com.melvinia.beacon.internal.chat.data.local.db.ChatDraftDao
import com.melvinia.beacon.internal.chat.data.local.db.ChatEventRelations
import com.melvinia.beacon.internal.chat.data.local.db.ChatUserDao
import com.melvinia.beacon.internal.chat.model.Mapper
import com.melvinia.beacon.internal.ui.api.ConversationApi
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val chatData = module {
  // Bound only under the `ChatRemoteSource` type, so `get<ChatSessionFactory>()` would find no
  // definition.
  single<ChatRemoteSource> { ChatSessionFactory() }
  // `androidContext()` fails unless the Koin start-up call supplied an Android context.
  single<ChatLocalSource> { AndroidChatStore(androidContext()) }
  single { ChatDatabase.getInstance(androidContext()) }
  // Each DAO is taken from `ChatDatabase.getInstance` directly rather than from the database
  // single above.
  single { ChatDatabase.getInstance(androidContext()).draftDao() }
  single { ChatDatabase.getInstance(androidContext()).eventRelations() }
  single { ChatDatabase.getInstance(androidContext()).conversationDao() }
  single { ChatDatabase.getInstance(androidContext()).attachmentDao() }
  single { ChatDatabase.getInstance(androidContext()).userDao() }
  single {
    ChatConversationRepository(
      draftDao = get<ChatDraftDao>(),
      mapper = get<Mapper>()
    )
  }
  // `ConversationApi`, `ChatApi` and `Mapper` have no definition in this module, so another loaded
  // module must supply them or resolution throws.
  single {
    ChatRepository(
      remoteSource = get<ChatRemoteSource>(),
      conversationApi = get<ConversationApi>(),
      chatApi = get<ChatApi>(),
      localSource = get<ChatLocalSource>(),
      conversationDao = get<ChatConversationDao>(),
      conversationRepository = get<ChatConversationRepository>(),
      mapper = get<Mapper>()
    )
  }
  single {
    // Arguments are positional, so their order must follow the constructor's parameter order.
    ChatDataSource(
      get<ChatApi>(),
      get<ChatLocalSource>(),
      get<ChatEventRelations>(),
      get<ChatAttachmentDao>(),
      get<ChatUserDao>(),
      get<ChatConversationRepository>(),
      get<Mapper>(),
      get<ChatRemoteSource>()
    )
  }
}
