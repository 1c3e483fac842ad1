/*
 * Koin modules that wire the SDK's networking: networkModule keeps one shared OkHttpClient, built
 * by createOkHttpClient, alongside the API services, the attachment data source and device and app
 * information. The four get() calls in the client binding are resolved by Koin from the parameter
 * types of createOkHttpClient. ConversationApi is not bound in networkModule; in this file it
 * comes from whichever private module provideApiClient returns, so that module has to be loaded as
 * well.
 */
package com.melvinia.beacon.internal.ui.inject.modules

import com.melvinia.beacon.Beacon
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.shared.data.remote.source.AttachmentDataSource
import com.melvinia.beacon.shared.data.remote.source.UiPresenterImpl
import com.melvinia.beacon.ui.BuildConfig
import com.melvinia.beacon.internal.core.api.BeaconApiService
import com.melvinia.beacon.internal.core.api.BeaconOkHttpClientBuilder
import com.melvinia.beacon.internal.core.api.DeviceIdInterceptor
import com.melvinia.beacon.internal.core.api.SDKIdentifierInterceptor
import com.melvinia.beacon.internal.core.api.UserAgentInterceptor
import com.melvinia.beacon.internal.core.api.cookies.CookieDatastore
import com.melvinia.beacon.internal.core.api.cookies.DocsCookieInterceptor
import com.melvinia.beacon.internal.core.util.AndroidDeviceInformation
import com.melvinia.beacon.internal.core.util.ApplicationInformation
import com.melvinia.beacon.internal.core.util.BeaconSDKApplicationInformation
import com.melvinia.beacon.internal.core.util.DeviceInformation
import com.melvinia.beacon.internal.ui.api.BeaconUiApiService
import com.melvinia.beacon.internal.ui.api.ConversationApi
import com.melvinia.beacon.internal.ui.api.MockUiApiClient
import com.melvinia.beacon.internal.ui.api.UiApiClient
import com.melvinia.beacon.internal.ui.common.ArticleViewModel
import com.melvinia.beacon.internal.ui.common.session.UiSessionStore
import okhttp3.OkHttpClient
import org.koin.core.module.Module
import org.koin.dsl.module

val networkModule = module {
    // Because this is a single, Beacon.logsEnabled() is read only once, when the client is first
    // requested; toggling logs afterwards does not rebuild it.
    single<OkHttpClient> {
        createOkHttpClient(
            Beacon.logsEnabled(),
            get(),
            get(),
            get(),
            get()
        )
    }

    single<BeaconApiService> { BeaconApiService.create(get()) }
    single<BeaconUiApiService> { BeaconUiApiService.create(get()) }

    // UiPresenterImpl needs the ConversationApi binding from provideApiClient's module and
    // ArticleViewModel from elsewhere; both must be registered before this singleton is first
    // requested.
    single<AttachmentDataSource> { UiPresenterImpl(get<ConversationApi>(), get<ArticleViewModel>()) }

    single<DeviceInformation> { AndroidDeviceInformation() }
    single<ApplicationInformation> { BeaconSDKApplicationInformation() }
}

/**
 * With override = true, this ConversationApi binding replaces any earlier definition of the same
 * type instead of causing a startup conflict.
 */
private val apiClientModule = module(override = true) {
    single<ConversationApi> {
        UiApiClient(
            get<BeaconDatastore>(),
            get<BeaconUiApiService>(),
            get<BeaconApiService>(),
            get<UiSessionStore>(),
            get<ArticleViewModel>()
        )
    }
}
/**
 * A mock build swaps in MockUiApiClient, which needs none of the datastores or services the real
 * client takes.
 */
private val mockApiClientModule = module(override = true) {
    single<ConversationApi> { MockUiApiClient() }
}

fun createOkHttpClient(
    logsEnabled: Boolean,
    cookieDatastore: CookieDatastore,
    beaconDatastore: BeaconDatastore,
    deviceInformation: DeviceInformation,
    applicationInformation: ApplicationInformation
): OkHttpClient {
    // The one logsEnabled flag sets both debug timeouts and logging, so the two always change
    // together. Both interceptors built from beaconDatastore receive the same instance.
    return BeaconOkHttpClientBuilder()
        .withDebugTimeouts(logsEnabled)
        .withLogsEnabled(logsEnabled)
        .withCookieInterceptor(
            DocsCookieInterceptor(cookieDatastore)
        )
        .withUserAgentInterceptor(
            UserAgentInterceptor(
                beaconDatastore,
                deviceInformation,
                applicationInformation
            )
        )
        .withSDKIdentifierInterceptor(
            SDKIdentifierInterceptor()
        )
        .withDeviceIdInterceptor(
            DeviceIdInterceptor(
                beaconDatastore
            )
        )
        .build()
}

fun provideApiClient(): Module {
    // The build type is fixed at compile time; only a "mock" build uses the mock client
    return if (BuildConfig.BUILD_TYPE == "mock") mockApiClientModule else apiClientModule
}
