/*
 * Koin wiring for push notifications that picks implementations by the device's SDK level at
 * creation time. The renderer is registered as a factory, so each injection builds a new one. The
 * channel creator and AndroidNotifications are singletons. The renderer depends on
 * AndroidNotifications, so every renderer instance shares the same AndroidNotifications object.
 */
package com.melvinia.beacon.internal.presentation.inject.modules

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.melvinia.beacon.shared.push.notification.AndroidNotifications
import com.melvinia.beacon.shared.push.notification.NoOpNotificationChannelCreator
import com.melvinia.beacon.shared.push.notification.NotificationChannelCreator
import com.melvinia.beacon.shared.push.notification.NotificationChannelCreatorApi26
import com.melvinia.beacon.internal.presentation.common.BeaconStringProvider
import com.melvinia.beacon.internal.presentation.common.ColorPalette
import com.melvinia.beacon.notification.renderer.LegacyNotificationRenderer
import com.melvinia.beacon.notification.renderer.MessagingStyleNotificationRenderer
import com.melvinia.beacon.notification.renderer.NotificationRenderer
import org.koin.android.ext.koin.androidApplication
import org.koin.dsl.module

val pushModule = module {
    // The three get() calls resolve ColorPalette, BeaconStringProvider and AndroidNotifications by
    // parameter type, and each must be bound in the Koin graph.
    factory { createBeaconNotificationHelper(androidApplication(), get(), get(), get()) }
    // The first get() needs a NotificationManager binding in the graph.
    single { createNotificationChannelCreator(get(), get()) }
    single { AndroidNotifications(androidApplication(), get()) }
}

/**
 * For example, an API 24 device (N) gets MessagingStyleNotificationRenderer, while an API 23
 * device falls to LegacyNotificationRenderer.
 */
fun createBeaconNotificationHelper(
    context: Context,
    beaconColors: ColorPalette,
    stringResolver: BeaconStringProvider,
    androidNotifications: AndroidNotifications
): NotificationRenderer = when {
    android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N ->
        MessagingStyleNotificationRenderer(context, beaconColors, stringResolver, androidNotifications)
    else -> LegacyNotificationRenderer(context, beaconColors, stringResolver, androidNotifications)
}

fun createNotificationChannelCreator(
    notificationManager: NotificationManager,
    stringResolver: BeaconStringProvider
): NotificationChannelCreator {
    // Notification channels exist only from API 26. Older devices get a no-op creator, so callers
    // can use the interface without checking the version.
    return if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationChannelCreatorApi26(notificationManager, stringResolver)
    } else {
        NoOpNotificationChannelCreator()
    }
}
