/*
 * Registers Koin factories that build the UI layer's repositories, use cases, caches and thread
 * executor. Each get() resolves one constructor argument by its declared type from the loaded Koin
 * modules, so every such type needs a definition somewhere, or resolution fails when the object is
 * first requested. Because these are factories, each request creates a fresh instance rather than
 * sharing one.
 */
package com.melvinia.beacon.internal.ui.inject.modules

import com.melvinia.beacon.core.store.local.message.ContextHolder
import com.melvinia.beacon.core.store.local.message.MessageCache
import com.melvinia.beacon.internal.ui.common.threading.ThreadExecutor
import com.melvinia.beacon.internal.ui.domain.config.ConfigSource
import com.melvinia.beacon.internal.ui.domain.conversation.reply.ReplyRepository
import com.melvinia.beacon.internal.ui.domain.conversations.usecase.ConversationListUseCase
import com.melvinia.beacon.internal.ui.domain.conversations.usecase.ConversationSyncUseCase
import com.melvinia.beacon.internal.ui.domain.conversations.usecase.ConversationUseCase
import com.melvinia.beacon.internal.ui.domain.message.MessageApi
import com.melvinia.beacon.internal.ui.domain.message.MessageListUseCase
import com.melvinia.beacon.internal.ui.domain.message.MessageRepository
import com.melvinia.beacon.internal.ui.domain.suggestions.SuggestionsRepository
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val usecasesModule = module {

  factory {
    // Each get() infers its type from the constructor parameter at that position, so two
    // parameters of the same type receive the same definition.
    ConfigSource(
        get(),
        get(),
        get(),
        get(),
        get()
    )
  }

  factory {
    SuggestionsRepository(
        get(),
        get()
    )
  }

  factory {
    MessageRepository(
        get(),
        get(),
        get()
    )
  }

  factory {
    MessageApi(
        get(),
        get(),
        get(),
        get()
    )
  }

  factory {
    MessageListUseCase(
        get(),
        get(),
        get(),
        get(),
        get()
    )
  }

  factory {
    MessageCache(get())
  }

  factory {
    // androidContext() needs a Context passed to Koin at startup; without it, this definition
    // throws when ContextHolder is resolved.
    ContextHolder(androidContext())
  }

  factory {
    ReplyRepository(
        get(),
        get(),
        get(),
        get(),
        get(),
        get()
    )
  }

  factory {
    ConversationListUseCase(
        get(),
        get()
    )
  }

  // The third constructor argument keeps its default value
  factory {
    ConversationUseCase(
        get(),
        get()
    )
  }

  factory {
    ConversationSyncUseCase(
        get(),
        get()
    )
  }

  factory {
    ThreadExecutor(
        get(),
        get()
    )
  }
}
