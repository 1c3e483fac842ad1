/*
 * Koin modules that wire the SDK's networking. Device and SDK info feed four interceptors, which
 * go into a single OkHttpClient; BeaconUiApiService.create then gets its two dependencies from the
 * container. provideApiClient returns one of two override modules that bind BeaconService either
 * to BeaconApiClient or to MockRemoteDataSource. SessionPreferences and BeaconDatastore are
 * resolved here but not defined in these modules, so the Koin setup has to supply them from
 * elsewhere.
 */
package com.melvinia.beacon.internal.presentation.inject.modules

import com.melvinia.beacon.Beacon
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.converter.ConverterProvider
import com.melvinia.beacon.datastore.MoshiJsonConverter
import com.melvinia.beacon.internal.core.api.BeaconHttpClientBuilder
import com.melvinia.beacon.internal.core.api.DeviceIdInterceptor
import com.melvinia.beacon.internal.core.api.SdkIdentifierInterceptor
import com.melvinia.beacon.internal.core.api.UserAgentInterceptor
import com.melvinia.beacon.internal.core.api.session.CookieInterceptor
import com.melvinia.beacon.internal.core.api.session.SessionPreferences
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionConverter
import com.melvinia.beacon.internal.core.util.AndroidDeviceInformation
import com.melvinia.beacon.internal.core.util.BeaconSDKInformation
import com.melvinia.beacon.internal.core.util.DeviceInformation
import com.melvinia.beacon.internal.core.util.SDKInformation
import com.melvinia.beacon.internal.data.remote.BeaconApiClient
import com.melvinia.beacon.internal.data.remote.BeaconService
import com.melvinia.beacon.internal.data.remote.BeaconUiApiService
import com.melvinia.beacon.internal.data.remote.MockRemoteDataSource
import com.melvinia.beacon.ui.BuildConfig
import okhttp3.OkHttpClient
import org.koin.core.module.Module
import org.koin.dsl.module

val networkModule =
    module {
        single<DeviceInformation> { AndroidDeviceInformation() }
        single<SDKInformation> { BeaconSDKInformation() }
        // MoshiJsonConverter is bound directly with no call, so every request for
        // ConverterProvider returns that same object.
        single<ConverterProvider> { MoshiJsonConverter }

        single<SdkIdentifierInterceptor> {
            val sdkInfo = get<SDKInformation>()
            SdkIdentifierInterceptor(sdkInfo)
        }
        single<CookieInterceptor> {
            val sessionPreferences = get<SessionPreferences>()
            CookieInterceptor(sessionPreferences)
        }
        // UserAgentInterceptor gets the same DeviceInformation and SDKInformation singletons
        // defined above, so all interceptors share one instance of each.
        single<UserAgentInterceptor> {
            val dataStore = get<BeaconDatastore>()
            val deviceInfo = get<DeviceInformation>()
            val sdkInfo = get<SDKInformation>()

            UserAgentInterceptor(dataStore, deviceInfo, sdkInfo)
        }
        single<DeviceIdInterceptor> {
            val dataStore = get<BeaconDatastore>()
            DeviceIdInterceptor(dataStore)
        }
        // A single is created lazily on first resolution, so Beacon.logsEnabled() is read once
        // then; changing logging afterwards does not rebuild this client or change its timeouts or
        // logging.
        single {
            createOkHttpClient(
                Beacon.logsEnabled(),
                get<CookieInterceptor>(), get<SdkIdentifierInterceptor>(),
                get<DeviceIdInterceptor>(), get<UserAgentInterceptor>()
            )
        }
        single { BeaconArticlesSuggestionConverter() }
        // Both arguments are resolved by type, matched to create's parameter types.
        single { BeaconUiApiService.create(get(), get()) }
    }

private val apiClientModule =
    module(override = true) {
        single<BeaconService> {
            // The five get() calls resolve by BeaconApiClient's constructor parameter types, so
            // reordering or adding parameters changes what is injected.
            BeaconApiClient(
                get(),
                get(),
                get(),
                get(),
                get()
            )
        }
    }

private val mockApiClientModule =
    module(override = true) {
        single<BeaconService> {
            MockRemoteDataSource(get())
        }
    }

// The build type is fixed at compile time; the mock client is only picked for mock builds
fun provideApiClient(): Module =
    if (BuildConfig.BUILD_TYPE == "mock") {
        mockApiClientModule
    } else {
        apiClientModule
    }

private fun createOkHttpClient(
    logsEnabled: Boolean,
    docsCookieInterceptor: CookieInterceptor,
    sDKIdentifierInterceptor: SdkIdentifierInterceptor,
    deviceIdInterceptor: DeviceIdInterceptor,
    userAgentInterceptor: UserAgentInterceptor
): OkHttpClient {
    // One flag drives both debug timeouts and logging, so the two are always on or off together.
    return BeaconHttpClientBuilder()
        .withDebugTimeouts(logsEnabled)
        .withLogging(logsEnabled)
        .withCookieInterceptor(docsCookieInterceptor)
        .withUserAgentInterceptor(userAgentInterceptor)
        .withSdkIdentifierInterceptor(sDKIdentifierInterceptor)
        .withDeviceIdInterceptor(deviceIdInterceptor)
        .build()
}
