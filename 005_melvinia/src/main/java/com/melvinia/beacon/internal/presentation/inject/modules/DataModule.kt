/*
 * Registers Koin singletons for the datastore, cookie-backed session preferences and drafts; each
 * is built once on first lookup, and its get() arguments are resolved from the loaded modules.
 */
package com.melvinia.beacon.internal.presentation.inject.modules

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.BeaconInitProvider
import com.melvinia.beacon.cache.DraftStore
import com.melvinia.beacon.cookie.SetCookieHandler
import com.melvinia.beacon.cookie.SharedPrefsCookieStore
import com.melvinia.beacon.internal.core.api.session.SessionPreferences
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val dataModule = module {
    single<BeaconDatastore> { BeaconInitProvider.datastore() }
    // Lookups of SessionPreferences receive this cookie store.
    single<SessionPreferences> { SharedPrefsCookieStore(androidContext()) }
    single { SetCookieHandler(get()) }
    single { DraftStore(androidContext(), get()) }
}
