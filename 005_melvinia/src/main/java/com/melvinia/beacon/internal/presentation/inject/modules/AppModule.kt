/*
 * Wires the library's objects into a Koin dependency graph. Because the module sets
 * createdAtStart, each single is built once and eagerly when Koin starts, so a missing dependency
 * fails at startup rather than at first use. Each factory builds a fresh object on every lookup.
 * Arguments come from get(), resolved by parameter type, and androidContext() needs the
 * application context supplied when Koin was started.
 */
package com.melvinia.beacon.internal.presentation.inject.modules

import com.melvinia.beacon.activity.cache.TimelineEventCache
import com.melvinia.beacon.api.BeaconApi
import com.melvinia.beacon.enummap.BeaconRepositoryImpl
import com.melvinia.beacon.internal.core.util.AndroidDeviceTime
import com.melvinia.beacon.internal.core.util.DeviceTime
import com.melvinia.beacon.internal.data.remote.BeaconService
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.presentation.common.ContextDatastoreProvider
import com.melvinia.beacon.internal.presentation.common.CustomTabLauncher
import com.melvinia.beacon.internal.presentation.common.FileStorage
import com.melvinia.beacon.internal.presentation.common.PageState
import com.melvinia.beacon.internal.presentation.common.UriPermissions
import com.melvinia.beacon.internal.presentation.common.guard.ActivityPolicy
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val appModule =
    module(createdAtStart = true) {

        single {
            BeaconStrings(
                androidContext().resources,
                get()
            )
        }

        // Bound under the PageState interface, so callers must inject PageState rather than
        // ContextDatastoreProvider.
        single<PageState> {
            ContextDatastoreProvider(
                androidContext(),
                get()
            )
        }

        single<DeviceTime> {
            AndroidDeviceTime()
        }

        // Only the first argument names its type. The other four are inferred from the
        // constructor's parameter types, so each needs a matching definition.
        single<BeaconApi> {
            BeaconRepositoryImpl(
                get<BeaconService>(),
                get(),
                get(),
                get(),
                get()
            )
        }

        // Supplies the existing TimelineEventCache reference instead of constructing one.
        single(
            override = false
        ) { TimelineEventCache }

        // factory: a new instance for each request
        factory {
            CustomTabLauncher(
                androidContext(),
                get()
            )
        }

        factory {
            UriPermissions(androidContext())
        }

        factory {
            FileStorage(
                androidContext(),
                get()
            )
        }

        factory {
            AttachmentHelper(
                get(),
                get()
            )
        }

        factory {
            // Each lookup gets its own ActivityPolicy, so callers never share its state.
            ActivityPolicy(
                get()
            )
        }
    }
