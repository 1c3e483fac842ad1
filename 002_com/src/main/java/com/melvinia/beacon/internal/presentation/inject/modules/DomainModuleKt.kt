package com.melvinia.beacon.internal.presentation.inject.modules

import com.melvinia.beacon.internal.presentation.mvi.legacy.LegacyMviStore
import com.melvinia.beacon.internal.presentation.ui.article.ArticleReducer
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationReducer
import com.melvinia.beacon.internal.presentation.ui.conversations.ConversationsReducer
import com.melvinia.beacon.internal.presentation.ui.home.HomeReducer
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageReducer
import com.melvinia.beacon.internal.presentation.ui.navigate.CustomNavigateReducer
import com.melvinia.beacon.internal.presentation.ui.reply.ComposeReplyReducer
import org.koin.core.qualifier.named
import org.koin.dsl.module
import i0.Store
import y.Navigator
import p0.AppState

/**
 * Module for core domain/business classes and reducers for each screen.
 *
 */
val domain = module {

    // Registered as a factory, so every injection point receives its own AppState, and state
    // written through one instance is not seen by another.
    factory { AppState() }

    /**
     * UI & domain/state for the article screen.
     */
    factory<Store<*, *, *>>(named("article")) {
        // Each get() is resolved by Koin from the matching constructor parameter type. A missing
        // binding fails only when this store is first requested, not when the module loads.
        LegacyMviStore(
            ArticleReducer(
                get(),
                get(),
                get(),
                get(),
                get()
            )
        )
    }

    /**
     * UI & domain/state for the compose reply screen.
     */
    factory<Store<*, *, *>>(named("compose_reply")) {
        // The qualifier string is the only link to the lookup site, so renaming it on one side
        // alone leaves the store unresolvable.
        LegacyMviStore(ComposeReplyReducer(get(), get(), get(), get()))
    }

    /**
     * UI & domain/state for the conversation screen.
     */
    factory<Store<*, *, *>>(named("conversation")) {
        // Every lookup builds a new store and reducer, so no state carries over between two
        // resolutions.
        LegacyMviStore(
            ConversationReducer(
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
                get()
            )
        )
    }

    /**
     * UI & domain/state for the previous conversations screen.
     */
    factory<Store<*, *, *>>(named("previous_conversations")) {
        LegacyMviStore(
            ConversationsReducer(
                get(),
                get()
            )
        )
    }

    /**
     * UI & domain/state for the compose message screen.
     */
    factory<Store<*, *, *>>(named("message")) { (isDraft: Boolean) ->
        LegacyMviStore(
            SendMessageReducer(
                isDraft,
                get(),
                get(),
                get(),
                get(),
                get()
            )
        )
    }

    /**
     * UI & domain/state for the home screen.
     */
    factory<Store<*, *, *>>(named("home")) {
        LegacyMviStore(
            HomeReducer(
                get(),
                get(),
                get(),
                get(),
                get(),
                get()
            )
        )
    }

    /**
     * UI & domain/state for the custom navigate action.
     */
    factory<Store<*, *, *>>(named("custom_navigate")) {
        // The explicit type argument resolves the Navigator binding by that exact type.
        LegacyMviStore(
            CustomNavigateReducer(
                get<Navigator>()
            )
        )
    }
}
