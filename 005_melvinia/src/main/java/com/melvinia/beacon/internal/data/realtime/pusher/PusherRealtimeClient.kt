package com.melvinia.beacon.internal.data.realtime.pusher

import com.melvinia.beacon.api.FetchStrategy
import com.melvinia.beacon.cache.chat.ChatRepository
import com.melvinia.beacon.converter.ConverterProvider
import com.melvinia.beacon.internal.data.realtime.EventType
import com.melvinia.beacon.internal.data.realtime.RealTimeTypingEvent
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import com.pusher.client.Pusher
import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.ConnectionState
import com.pusher.client.connection.ConnectionStateChange
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * The chat's realtime connection. Once connected it subscribes to the current chat's presence
 * channel (agent joined, typing) and private channel (messages, chat ended), whose events go to
 * the two listeners; it also sends the customer's typing as client events.
 */
internal class PusherRealtimeClient(
    private val chatRepository: ChatRepository,
    private val realtimeEventSource: PusherPrivateChannelEventListener,
    private val pusherConnector: PresenceChannelListener,
    private val pusherAuthorizer: PusherAuthorizer,
    private val pusher: Pusher,
    private val converterProvider: ConverterProvider
) {

    private val scope = CoroutineScope(
        Dispatchers.IO + SupervisorJob() + PusherServiceExceptionHandler(CoroutineExceptionHandler)
    )

    /**
     * Every event name the chat handles; the listeners pass them on to RealtimeEventHandler.
     */
    private val eventNames: Array<String> = EventType.values()
        .filter { it != EventType.Unsupported }
        .map { it.eventName }
        .toTypedArray()

    // The channels subscribed for the current chat, kept to unsubscribe them on disconnect
    private var presenceChannelName: String? = null
    private var privateChannelName: String? = null

    // One subscription pass at a time
    private val subscribeMutex = Mutex()

    private val connectionListener = object : ConnectionEventListener {
        override fun onConnectionStateChange(change: ConnectionStateChange) {
            Timber.d("Realtime connection ${change.previousState} -> ${change.currentState}")
            if (change.currentState == ConnectionState.CONNECTED) {
                scope.launch { subscribeChannels() }
            }
        }

        override fun onError(message: String?, code: String?, e: Exception?) {
            Timber.e(e, "Realtime connection error $code: $message")
        }
    }

    fun isConnected(): Boolean = pusher.connection.state == ConnectionState.CONNECTED

    /**
     * Channels are subscribed once the connection is up (at once if it already is). Pusher itself
     * resubscribes them after a reconnection.
     */
    fun connect() {
        if (isConnected()) {
            scope.launch { subscribeChannels() }
        } else {
            pusher.connect(connectionListener, ConnectionState.CONNECTED, ConnectionState.DISCONNECTED)
        }
    }

    fun disconnect() {
        unsubscribeChannels()
        pusher.disconnect()
    }

    /**
     * Called by MessageCountChecker after each check: reconnects a dropped connection, and
     * resubscribes the channels when a channel's authorization has failed.
     */
    fun onCountExceeded() {
        when {
            !isConnected() -> connect()
            hasAuthError() -> {
                pusherAuthorizer.resetAuthErrorFlags()
                unsubscribeChannels()
                scope.launch { subscribeChannels() }
            }
        }
    }

    /**
     * Tells the agent whether the customer is typing, with a client event on the presence channel.
     * Nothing is sent until that channel is subscribed.
     */
    fun subscribe(customer: UserApi?, typing: Boolean) {
        val channel = presenceChannelName?.let { pusher.getPresenceChannel(it) } ?: return
        if (!channel.isSubscribed) return

        val eventName = if (typing) EventType.USER_TYPING else EventType.USER_STOPPED_TYPING
        val data = converterProvider.getConverter(RealTimeTypingEvent::class.java)
            .serialize(RealTimeTypingEvent(user = customer, isNote = false))
        channel.trigger(eventName.eventName, data)
    }

    private fun hasAuthError(): Boolean =
        pusherAuthorizer.hasAuthErrorOccurred() || realtimeEventSource.authError || pusherConnector.isAuthFailed

    private suspend fun subscribeChannels() {
        subscribeMutex.withLock {
            val chat = chatRepository.fetchChat(FetchStrategy.CACHE) ?: return
            // A previous chat's channels are left first.
            if (presenceChannelName != chat.pusherPresence) {
                unsubscribeChannels()
            }

            if (pusher.getPresenceChannel(chat.pusherPresence) == null) {
                pusher.subscribePresence(chat.pusherPresence, pusherConnector, *eventNames)
            }
            if (pusher.getPrivateChannel(chat.pusherPrivate) == null) {
                pusher.subscribePrivate(chat.pusherPrivate, realtimeEventSource, *eventNames)
            }
            presenceChannelName = chat.pusherPresence
            privateChannelName = chat.pusherPrivate
        }
    }

    private fun unsubscribeChannels() {
        presenceChannelName?.let { pusher.unsubscribe(it) }
        privateChannelName?.let { pusher.unsubscribe(it) }
        presenceChannelName = null
        privateChannelName = null
    }
}
