/*
 * Picks implementations by the device's API level: below API 26 channel creation is a no-op
 * object, and below API 24 the basic presenter is used. The NotificationManager, the channel
 * creator and the dispatcher are singles, each built once on first request. The presenter, the
 * notifier, the token registrar and the push filter are factories, built again on each request.
 */
package com.melvinia.beacon.internal.presentation.inject.modules

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.melvinia.beacon.internal.presentation.push.AndroidNotificationChannels
import com.melvinia.beacon.internal.presentation.push.NoNotificationChannels
import com.melvinia.beacon.internal.presentation.push.NotificationChannelsCreator
import com.melvinia.beacon.internal.presentation.push.NotificationDispatcher
import com.melvinia.beacon.internal.presentation.push.PushTokenRepository
import com.melvinia.beacon.internal.presentation.push.chat.PushMessageFilter
import com.melvinia.beacon.internal.presentation.push.fcm.PushTokenRegistrar
import com.melvinia.beacon.notification.ConversationNotifier
import com.melvinia.beacon.notifications.BasicNotificationPresenter
import com.melvinia.beacon.notifications.MessagingStyleNotificationPresenter
import com.melvinia.beacon.notifications.NotificationPresenter
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/**
 * Push messages and notifications: posting (channels from Android 8, messaging-style
 * notifications with reply and mark-as-read actions from Android 7), the conversation
 * notifications, the push token and the routing of push messages. The chat's part is in
 * chatPushModule.
 */
val pushModule = module {

    // Bound under the NotificationManager type so other definitions can get() it.
    single {
        androidContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    single<NotificationChannelsCreator> {
        // Because this is a single, the SDK_INT check runs once, when the creator is first
        // requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AndroidNotificationChannels(get(), get())
        } else {
            NoNotificationChannels
        }
    }

    single { NotificationDispatcher(get(), get()) }

    // A factory, so every request builds a new presenter and checks the SDK level again.
    factory<NotificationPresenter> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            MessagingStyleNotificationPresenter(androidContext(), get(), get(), get())
        } else {
            BasicNotificationPresenter(androidContext(), get(), get(), get())
        }
    }

    factory { ConversationNotifier(androidContext(), get(), get(), get()) }

    factory<PushTokenRepository> { PushTokenRegistrar(get(), get()) }

    // The notifier comes from the ConversationNotifier factory above. ChatPushCoordinator is not
    // bound in this module, so another loaded module must bind it.
    factory { PushMessageFilter(get(), get()) }
}
