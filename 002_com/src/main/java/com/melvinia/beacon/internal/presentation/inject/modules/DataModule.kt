/*
 * Declares Koin singletons for data access: a datastore, an AndroidStorage bound as Storage, a
 * StorageHolder around it, and a ConfiguredStorage built from a ChatServiceConfig.
 */
package com.melvinia.beacon.internal.presentation.inject.modules

import chatconfig.ChatServiceConfig
import com.melvinia.beacon.BeaconInitProvider
import configstorage.ConfiguredStorage
import localstorage.AndroidStorage
import localstorage.StorageHolder
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import storage.Storage

val dataModule = module {
    single {
        BeaconInitProvider.datastore()
    }

    single<Storage> { AndroidStorage(androidContext()) }
    // get<Storage>() resolves the single above, so the holder wraps that same AndroidStorage
    // instance.
    single { StorageHolder(get<Storage>()) }
    single { ConfiguredStorage(androidContext(), get<ChatServiceConfig>()) }
}
