/*
 * Registers the Koin bindings for push notifications. Factory entries build a new object on each
 * injection, while the repository, receiver and subscriber are singletons shared by every
 * consumer. Two top-level functions pick implementations by the running SDK level when the object
 * is created. Every get() must resolve from this module or another loaded one.
 */
package com.melvinia.beacon.internal.presentation.inject.modules

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import b0.BeaconColors
import b0.StringResolver
import j0.AndroidNotifications
import j0.LegacyNotificationChannelCreator
import j0.NotificationChannelCreator
import j0.OreoNotificationChannelCreator
import j0.PushRepository
import k0.PushRepositoryImpl
import l0.PushNotificationReceiver
import l0.PushSubscriber
import l0.PushSubscriptionManager
import n0.BeaconNotificationHelper
import n0.LegacyNotificationHelper
import n0.OreoNotificationHelper
import o0.PushNotificationHandler
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

val pushModule: Module = module {

    // A factory, so each injection calls getSystemService again, and the cast throws if the
    // service is not a NotificationManager.
    factory {
        androidContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    factory { createNotificationChannelCreator(get(), get()) }

    factory { AndroidNotifications(get(), get()) }

    factory { createBeaconNotificationHelper(androidContext(), get(), get(), get()) }

    factory { PushNotificationHandler(androidContext(), get(), get(), get()) }

    // Bound under the interface type, so only PushRepository requests share this one instance.
    single<PushRepository> { PushRepositoryImpl(get(), get()) }

    single { PushNotificationReceiver(get()) }

    single<PushSubscriber> { PushSubscriptionManager(get(), get()) }
}

fun createBeaconNotificationHelper(
    context: Context,
    beaconColors: BeaconColors,
    stringResolver: StringResolver,
    androidNotifications: AndroidNotifications
): BeaconNotificationHelper {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        OreoNotificationHelper(context, beaconColors, stringResolver, androidNotifications)
    } else {
        LegacyNotificationHelper(context, beaconColors, stringResolver, androidNotifications)
    }
}

fun createNotificationChannelCreator(
    notificationManager: NotificationManager,
    stringResolver: StringResolver
): NotificationChannelCreator {
    // Notification channels exist from API 26, so the legacy creator needs neither the manager nor
    // the strings.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        OreoNotificationChannelCreator(notificationManager, stringResolver)
    } else {
        LegacyNotificationChannelCreator()
    }
}
