/*
 * Registers the feature screens of the UI with Koin. For each feature, a factory qualified by a
 * ReducerNames entry builds an interactor from dependencies resolved by type. A viewModel
 * qualified by a ViewModelKey entry then wraps that interactor in a ReducerStore, exposed as
 * StateViewModel. The only link between the two qualifiers is the get(named(...)) call inside each
 * viewModel block, so renaming one side alone fails at runtime, not at compile time.
 */
package com.melvinia.beacon.internal.ui.inject.modules

import com.melvinia.beacon.core.presentation.keys.ViewModelKey
import com.melvinia.beacon.core.presentation.store.ReducerStore
import com.melvinia.beacon.core.presentation.store.StateViewModel
import com.melvinia.beacon.internal.ui.domain.article.ArticleInteractor
import com.melvinia.beacon.internal.ui.domain.config.ConfigInteractor
import com.melvinia.beacon.internal.ui.domain.conversation.ConversationInteractor
import com.melvinia.beacon.internal.ui.domain.conversation.reply.ReplyInteractor
import com.melvinia.beacon.internal.ui.domain.conversations.ConversationsInteractor
import com.melvinia.beacon.internal.ui.domain.message.MessageInteractor
import com.melvinia.beacon.internal.ui.domain.search.SearchInteractor
import com.melvinia.beacon.internal.ui.domain.suggestions.SuggestionsInteractor
import com.melvinia.beacon.core.data.local.attachment.AttachmentStore
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Nothing here is built until requested, and only after this module is passed to startKoin or
 * loadKoinModules.
 */
val domain: Module = module {

    // Config

    factory(named(ReducerNames.CONFIG_REDUCER.name)) {
        ConfigInteractor(
            configSource = get(),
            datastore = get()
        )
    }

    // The definition is typed as StateViewModel, so callers must ask for StateViewModel with the
    // CONFIG key; a lookup by ReducerStore type would not match.
    viewModel<StateViewModel>(named(ViewModelKey.CONFIG.name)) {
        ReducerStore(get(named(ReducerNames.CONFIG_REDUCER.name)))
    }

    // Suggestions

    factory(named(ReducerNames.SUGGESTIONS_REDUCER.name)) {
        SuggestionsInteractor(get())
    }

    viewModel<StateViewModel>(named(ViewModelKey.SUGGESTIONS.name)) {
        ReducerStore(get(named(ReducerNames.SUGGESTIONS_REDUCER.name)))
    }

    // Search

    factory(named(ReducerNames.SEARCH_REDUCER.name)) {
        SearchInteractor(
            chatStore = get(),
            articleRepository = get()
        )
    }

    viewModel<StateViewModel>(named(ViewModelKey.SEARCH.name)) {
        ReducerStore(get(named(ReducerNames.SEARCH_REDUCER.name)))
    }

    // Message

    factory(named(ReducerNames.SEND_MESSAGE_REDUCER.name)) {
        // Every dependency comes from an unqualified get(), so an unqualified definition of each
        // needed type must be loaded or creation throws.
        MessageInteractor(
            datastore = get(),
            messageRepository = get(),
            messageApi = get(),
            articleViewModel = get()
        )
    }

    viewModel<StateViewModel>(named(ViewModelKey.SEND_MESSAGE.name)) {
        ReducerStore(get(named(ReducerNames.SEND_MESSAGE_REDUCER.name)))
    }

    // Article

    factory(named(ReducerNames.ARTICLE_REDUCER.name)) {
        ArticleInteractor(
            chatStore = get(),
            articleRepository = get()
        )
    }

    viewModel<StateViewModel>(named(ViewModelKey.ARTICLE.name)) {
        ReducerStore(get(named(ReducerNames.ARTICLE_REDUCER.name)))
    }

    // Conversations

    factory(named(ReducerNames.CONVERSATIONS_REDUCER.name)) {
        ConversationsInteractor(
            conversationUseCase = get(),
            conversationSyncUseCase = get()
        )
    }

    viewModel<StateViewModel>(named(ViewModelKey.CONVERSATIONS.name)) {
        ReducerStore(get(named(ReducerNames.CONVERSATIONS_REDUCER.name)))
    }

    // Conversation

    factory(named(ReducerNames.ATTACHMENT_REDUCER.name)) {
        // This definition is registered under a qualifier, so an unqualified get() of
        // AttachmentStore would not find it. The conversation factory below requests it by the
        // same name, and being a factory, each request yields a new store.
        AttachmentStore(
            attachmentDataSource = get(),
            fileStore = get()
        )
    }

    factory(named(ReducerNames.CONVERSATION_REDUCER.name)) {
        ConversationInteractor(
            chatStore = get(),
            attachmentStore = get(named(ReducerNames.ATTACHMENT_REDUCER.name)),
            conversationRemote = get()
        )
    }

    // The same owner gets back its existing view model, so its interactor is reused rather than
    // rebuilt.
    viewModel<StateViewModel>(named(ViewModelKey.CONVERSATION.name)) {
        ReducerStore(get(named(ReducerNames.CONVERSATION_REDUCER.name)))
    }

    // Compose Reply

    factory(named(ReducerNames.COMPOSE_REPLY_REDUCER.name)) {
        ReplyInteractor(
            replyRepository = get(),
            datastore = get(),
            conversationRemote = get(),
            articleViewModel = get()
        )
    }

    viewModel<StateViewModel>(named(ViewModelKey.COMPOSE_REPLY.name)) {
        ReducerStore(get(named(ReducerNames.COMPOSE_REPLY_REDUCER.name)))
    }
}
