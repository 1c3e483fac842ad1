/*
 * Wires the push-notification dependencies into Koin. It resolves the system NotificationManager,
 * picks a channel creator and a notification helper that suit the device's API level, and feeds
 * them into AndroidNotifications and a NotificationPublisher. Token registration, routing and
 * dispatch are singletons, while the notification builders are factories recreated on each
 * injection. The router wraps the publisher, and the dispatcher combines that router with a chat
 * push controller resolved from the graph.
 */
package com.melvinia.beacon.internal.ui.inject.modules

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.melvinia.beacon.core.system.notifications.Api24NotificationHelper
import com.melvinia.beacon.core.system.notifications.AndroidNotifications
import com.melvinia.beacon.core.system.notifications.BeaconNotificationHelper
import com.melvinia.beacon.core.system.notifications.LegacyNotificationHelper
import com.melvinia.beacon.core.system.notifications.NoOpNotificationChannelCreator
import com.melvinia.beacon.core.system.notifications.NotificationChannelCreator
import com.melvinia.beacon.core.system.notifications.OreoNotificationChannelCreator
import com.melvinia.beacon.core.system.notifications.PushNotificationController
import com.melvinia.beacon.core.system.notifications.PushNotificationDispatcher
import com.melvinia.beacon.core.system.notifications.PushTokenRegistrar
import com.melvinia.beacon.core.conversation.push.PushNotificationRouter
import com.melvinia.beacon.internal.common.push.fcm.FcmTokenRegistrar
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.BeaconStringResolver
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val pushModule = module {

    // Factory scope means each injection looks the service up again from the application context
    // that androidContext() supplies.
    factory<NotificationManager> {
        androidContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    factory<NotificationChannelCreator> {
        createNotificationChannelCreator(
            notificationManager = get(),
            stringResolver = get()
        )
    }

    factory<AndroidNotifications> {
        AndroidNotifications(
            notificationManager = get(),
            notificationChannelCreator = get()
        )
    }

    factory<BeaconNotificationHelper> {
        createBeaconNotificationHelper(
            context = androidContext(),
            beaconColours = get(),
            stringResolver = get(),
            androidNotifications = get()
        )
    }

    // Registered without an explicit type, so it is bound and resolved under its concrete class.
    factory {
        com.melvinia.beacon.core.conversation.push.publish.NotificationPublisher(
            context = androidContext(),
            notificationHelper = get(),
            stringResolver = get(),
            androidNotifications = get()
        )
    }

    // Singleton scope, so every consumer of PushTokenRegistrar shares one registrar instance.
    single<PushTokenRegistrar> {
        FcmTokenRegistrar(
            conversationApi = get(),
            preferenceHelper = get()
        )
    }

    // As a singleton, the router captures one publisher when it is created and keeps it, even
    // though the publisher itself is declared as a factory.
    single { PushNotificationRouter(notificationPublisher = get()) }
    single<PushNotificationController> {
        PushNotificationDispatcher(
            pushRouter = get(),
            chatPushController = get()
        )
    }
}

fun createNotificationChannelCreator(
    notificationManager: NotificationManager,
    stringResolver: BeaconStringResolver
): NotificationChannelCreator {
    // Notification channels exist only from API 26. Older devices get the no-op creator, so
    // callers can request channel creation without checking the version.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        OreoNotificationChannelCreator(
            notificationManager = notificationManager,
            stringResolver = stringResolver
        )
    } else {
        NoOpNotificationChannelCreator()
    }
}

fun createBeaconNotificationHelper(
    context: Context,
    beaconColours: BeaconColours,
    stringResolver: BeaconStringResolver,
    androidNotifications: AndroidNotifications
): BeaconNotificationHelper {
    // API 24 and above get the Api24 helper. A device on API 23 takes the else branch, where the
    // legacy helper is built without AndroidNotifications.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Api24NotificationHelper(
            context = context,
            beaconColours = beaconColours,
            stringResolver = stringResolver,
            androidNotifications = androidNotifications
        )
    } else {
        LegacyNotificationHelper(
            context = context,
            beaconColours = beaconColours,
            stringResolver = stringResolver
        )
    }
}
