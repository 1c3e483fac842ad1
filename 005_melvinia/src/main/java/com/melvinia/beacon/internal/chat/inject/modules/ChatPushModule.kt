/*
 * Wires the chat push pieces into Koin: the settings, the push service and three handlers are
 * built fresh on each request, while one notifier and one controller are shared. The controller is
 * a single, so the handlers and settings it receives are built once, when it is first resolved,
 * and live as long as it does.
 */
package com.melvinia.beacon.internal.chat.inject.modules

import com.melvinia.beacon.core.chat.data.ChatDataSource
import com.melvinia.beacon.core.chat.data.ChatLocalSource
import com.melvinia.beacon.core.chat.model.ChatEndReasons
import com.melvinia.beacon.core.chat.push.ChatPushController
import com.melvinia.beacon.core.chat.push.ChatPushSettings
import com.melvinia.beacon.core.chat.push.handler.ChatPushDispatcher
import com.melvinia.beacon.core.chat.push.handler.ChatPushReceiver
import com.melvinia.beacon.core.chat.push.handler.ChatPushStore
import com.melvinia.beacon.core.chat.push.notification.ChatPushNotifier
import com.melvinia.beacon.core.chat.push.notification.ChatPushService
import com.melvinia.beacon.core.common.notification.AndroidNotifications
import com.melvinia.beacon.core.common.notification.BeaconNotificationHelper
import com.melvinia.beacon.internal.ui.common.BeaconStringResolver
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

val chatPushModule: Module =
    module {
        // Being a factory, each caller gets a new ChatPushSettings; here the controller is the
        // only consumer.
        factory {
            ChatPushSettings()
        }

        factory {
            // The untyped first get() resolves to whatever type the constructor's first parameter
            // declares.
            ChatPushService(
                get(),
                get<BeaconNotificationHelper>(),
                get<BeaconStringResolver>(),
                get<AndroidNotifications>()
            )
        }

        // createdAtStart builds this notifier eagerly when Koin starts, so androidContext must
        // already be given to startKoin or startup fails.
        single(
            createdAtStart = true
        ) {
            ChatPushNotifier(androidContext())
        }

        // The dispatcher, receiver and store each get their own ChatPushService but share the
        // single notifier.
        factory {
            ChatPushDispatcher(
                get<ChatPushService>(),
                get<ChatDataSource>(),
                get<ChatPushNotifier>(),
                get<ChatLocalSource>()
            )
        }

        factory {
            ChatPushReceiver(
                get<ChatPushService>(),
                get<ChatPushNotifier>(),
                get<ChatLocalSource>()
            )
        }

        factory {
            ChatPushStore(
                get<ChatPushService>(),
                get<ChatPushNotifier>(),
                get<ChatEndReasons>(),
                get<ChatLocalSource>()
            )
        }

        // the last two constructor parameters keep their defaults
        single {
            ChatPushController(
                get<ChatPushSettings>(),
                get<ChatPushDispatcher>(),
                get<ChatPushReceiver>(),
                get<ChatPushStore>()
            )
        }
    }
