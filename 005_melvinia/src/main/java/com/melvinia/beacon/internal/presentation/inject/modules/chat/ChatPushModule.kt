/*
 * Registers the chat push pieces with Koin: the parser, notifier and three handlers as factories,
 * made fresh on each request, and the foreground monitor and coordinator as lazily built
 * singletons, the coordinator taking the parser and handlers.
 */
package com.melvinia.beacon.internal.presentation.inject.modules.chat

import com.melvinia.beacon.chat.sync.push.AgentReplyPushHandler
import com.melvinia.beacon.chat.sync.push.ChatEndedPushHandler
import com.melvinia.beacon.chat.sync.push.ChatInactivityPushHandler
import com.melvinia.beacon.internal.presentation.push.ChatNotificationParser
import com.melvinia.beacon.internal.presentation.push.chat.ChatPushCoordinator
import com.melvinia.beacon.notification.ChatNotifier
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivityForegroundStatusMonitor
import org.koin.core.module.Module
import org.koin.dsl.module

val chatPushModule =
	module {
		modulePush()
	}

private fun Module.modulePush() {
	factory { ChatNotificationParser() }

	// Each get() is resolved by its parameter type at creation, so each type must be declared in a
	// loaded module.
	factory { ChatNotifier(get(), get(), get(), get(), get()) }
	single(createdAtStart = false) { ChatActivityForegroundStatusMonitor() }

	factory { AgentReplyPushHandler(get(), get(), get(), get()) }
	factory { ChatInactivityPushHandler(get(), get(), get()) }
	factory { ChatEndedPushHandler(get(), get(), get(), get()) }

	single(createdAtStart = false) { ChatPushCoordinator(chatNotificationParser = get(), agentReplyHandler = get(), inactivityHandler = get(), endedHandler = get()) }
}
