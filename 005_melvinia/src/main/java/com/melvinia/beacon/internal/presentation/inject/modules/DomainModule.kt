/*
 * Registers seven screen view models with Koin's viewModel DSL, each bound as LegacyViewModel
 * under a string qualifier. Nothing is built when the module loads: a lambda runs only when its
 * qualifier is first requested, and the result then lives in the requesting screen's
 * ViewModelStore, so it outlives configuration changes.
 */
package com.melvinia.beacon.internal.presentation.inject.modules

import com.melvinia.beacon.internal.presentation.mvi.legacy.LegacyViewModel
import com.melvinia.beacon.internal.presentation.mvi.legacy.MediatorViewStateReducer
import com.melvinia.beacon.internal.presentation.ui.article.ArticleReducer
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationReducer
import com.melvinia.beacon.internal.presentation.ui.conversations.ConversationsReducer
import com.melvinia.beacon.internal.presentation.ui.home.HomeReducer
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageReducer
import com.melvinia.beacon.internal.presentation.ui.navigate.CustomNavigateReducer
import com.melvinia.beacon.internal.presentation.ui.reply.ComposeReplyReducer
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The view model of each screen, under the qualifier its activity asks for: a
 * MediatorViewStateReducer around the screen's reducer, built from the use cases of
 * useCasesModule and the app singletons.
 */
val domain = module {

    // A caller must ask for the LegacyViewModel type together with this exact qualifier string;
    // asking for MediatorViewStateReducer directly matches no definition.
    viewModel<LegacyViewModel>(named("home")) {
        MediatorViewStateReducer(HomeReducer(get(), get(), get(), get(), get()))
    }

    viewModel<LegacyViewModel>(named("article")) {
        MediatorViewStateReducer(ArticleReducer(get(), get(), get(), get()))
    }

    viewModel<LegacyViewModel>(named("custom_navigate")) {
        MediatorViewStateReducer(CustomNavigateReducer(get()))
    }

    viewModel<LegacyViewModel>(named("message")) {
        MediatorViewStateReducer(SendMessageReducer(get(), get(), get(), get(), get()))
    }

    viewModel<LegacyViewModel>(named("previous_conversations")) {
        MediatorViewStateReducer(ConversationsReducer(get(), get()))
    }

    viewModel<LegacyViewModel>(named("conversation")) {
        // Each get() is resolved by the type of its constructor parameter, so every parameter type
        // of ConversationReducer needs a binding in some loaded module.
        MediatorViewStateReducer(ConversationReducer(get(), get(), get(), get(), get(), get()))
    }

    viewModel<LegacyViewModel>(named("compose_reply")) {
        MediatorViewStateReducer(ComposeReplyReducer(get(), get(), get(), get()))
    }
}
