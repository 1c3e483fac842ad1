/*
 * Registers the app's shared dependencies with Koin. Singles are built eagerly once Koin starts,
 * because the module sets createdAtStart, while factories build a new object on each request. Each
 * get() is resolved by the expected parameter type, and androidContext() needs Koin to have been
 * started with an Android context.
 */
package com.melvinia.beacon.internal.ui.inject.modules

import com.melvinia.beacon.core.data.search.ArticleSearchRepository
import com.melvinia.beacon.core.data.search.ArticleSearchRepositoryImpl
import com.melvinia.beacon.core.domain.chat.ChatStore
import com.melvinia.beacon.core.domain.chat.ConversationPresenter
import com.melvinia.beacon.core.domain.article.repository.ArticleRepository
import com.melvinia.beacon.internal.ui.common.ArticleViewModel
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.BeaconColoursImpl
import com.melvinia.beacon.internal.ui.common.BeaconFileProvider
import com.melvinia.beacon.internal.ui.common.BeaconStringResolver
import com.melvinia.beacon.internal.ui.common.BeaconViewStyles
import com.melvinia.beacon.internal.ui.common.FileStore
import com.squareup.moshi.Moshi
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Koin module with the app-wide singletons and factories; created at start.
 */
val appModule: Module =
    module(override = false, createdAtStart = true) {

        // One Moshi instance is shared by everything that injects it.
        single {
            Moshi
                .Builder()
                .build()
        }

        single<BeaconStringResolver> {
            BeaconStringResolver(
                context = androidContext(),
                datastore = get()
            )
        }

        single<BeaconColours> {
            BeaconColoursImpl(
                androidContext(),
                get()
            )
        }

        // The four get() calls are resolved by ConversationPresenter's constructor parameter
        // types, so each type needs a definition in the graph.
        single<ChatStore> {
            ConversationPresenter(
                get(),
                get(),
                get(),
                get()
            )
        }

        // Returns the existing DEFAULT instance instead of constructing one.
        single<ArticleRepository> { ArticleRepository.DEFAULT }

        // As a factory, every injection gets a separate instance.
        factory<BeaconViewStyles> { BeaconViewStyles(androidContext(), get()) }

        factory<BeaconFileProvider> { BeaconFileProvider(androidContext()) }
        factory<FileStore> {
            FileStore(androidContext(), get())
        }

        factory { ArticleViewModel(get(), get()) }

        // The endReasons argument is looked up in the graph by type.
        single<ArticleSearchRepository> { ArticleSearchRepositoryImpl(endReasons = get()) }
    }
