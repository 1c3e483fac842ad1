/*
 * Koin module that registers the data-layer singletons. The datastore comes from
 * BeaconInitProvider, and local storage is built on the Android context. The cookie persister and
 * drafts provider get their remaining constructor arguments from the Koin graph by type.
 */
package com.melvinia.beacon.internal.presentation.inject.modules

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.BeaconInitProvider
import com.melvinia.beacon.shared.data.local.DraftsProvider
import com.melvinia.beacon.shared.data.local.storage.ContextStorage
import com.melvinia.beacon.shared.data.local.storage.CookiePersister
import com.melvinia.beacon.internal.core.api.storage.LocalStorage
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

internal val dataModule = module {
    // Koin calls BeaconInitProvider.datastore() lazily on first request and caches the result for
    // later injections.
    single<BeaconDatastore> { BeaconInitProvider.datastore() }

    // Bound to the LocalStorage interface, so consumers must request LocalStorage rather than
    // ContextStorage.
    single<LocalStorage> { ContextStorage(androidContext()) }
    single { CookiePersister(get()) }
    single { DraftsProvider(androidContext(), get()) }
}
