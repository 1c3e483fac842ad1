/*
 * Tracks the chat session lifecycle, keeping the persisted status in ChatLocalStore and an
 * observable ChatState for the UI in step. Each transition method first writes the matching
 * ChatStatus to the store and then posts the matching ChatState. As a result, isChatting and
 * isActive, which read the store, change at once, while observers get the new state later on the
 * main thread. endChat and reset also pass an end reason to the store's setSyncListener.
 */
package com.melvinia.beacon.chat.domain

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvinia.beacon.cache.chat.ChatLocalStore
import com.melvinia.beacon.internal.data.remote.chat.UserApi

internal class ChatStateManager(private val chatStore: ChatLocalStore) {

    private val stateLiveData = MutableLiveData<ChatState>()

    val state: LiveData<ChatState>
        get() = stateLiveData

    /**
     * True only after onAgentJoined; CREATED or AWAITING_AGENT give false here.
     */
    val isChatting: Boolean
        get() = chatStore.syncStatus == ChatStatus.STARTED

    /**
     * For example, after onAwaitingAgent this is true while isChatting is false; IDLE, INITIAL,
     * MISSING_EMAIL and FINISHED give false.
     */
    val isActive: Boolean
        get() = chatStore.syncStatus in ACTIVE_STATES

    fun reset() {
        chatStore.syncStatus = ChatStatus.INITIAL
        // NOT_FINISHED is passed to setSyncListener here, and endChat later passes the
        // actual reason.
        chatStore.setSyncListener(ChatEndReason.NOT_FINISHED)
        // postValue can be called from any thread, but if several states are posted before the
        // main thread runs, observers see only the last one.
        stateLiveData.postValue(ChatState.Initial)
    }

    fun onMissingEmail() {
        chatStore.syncStatus = ChatStatus.MISSING_EMAIL
        stateLiveData.postValue(ChatState.MissingEmail)
    }

    fun onChatCreated() {
        chatStore.syncStatus = ChatStatus.CREATED
        stateLiveData.postValue(ChatState.Created)
    }

    fun onAwaitingAgent() {
        chatStore.syncStatus = ChatStatus.AWAITING_AGENT
        stateLiveData.postValue(ChatState.AwaitingAgent)
    }

    fun onAgentJoined(agent: UserApi) {
        chatStore.syncStatus = ChatStatus.STARTED
        stateLiveData.postValue(ChatState.Started(agent))
    }

    fun endChat(reason: ChatEndReason) {
        chatStore.syncStatus = ChatStatus.FINISHED
        chatStore.setSyncListener(reason)
        stateLiveData.postValue(ChatState.Finished(reason))
    }

    fun onIdle() {
        chatStore.syncStatus = ChatStatus.IDLE
        stateLiveData.postValue(ChatState.Idle)
    }

    internal sealed class ChatState {
        object Initial : ChatState()
        object MissingEmail : ChatState()
        object Created : ChatState()
        object AwaitingAgent : ChatState()
        data class Started(val agent: UserApi) : ChatState()
        data class Finished(val reason: ChatEndReason) : ChatState()
        object Idle : ChatState()
    }

    internal enum class ChatStatus {
        IDLE,
        INITIAL,
        MISSING_EMAIL,
        CREATED,
        AWAITING_AGENT,
        STARTED,
        FINISHED
    }

    internal enum class ChatEndReason {
        USER_END_CHAT,
        USER_END_CHAT_UNASSIGNED,
        AGENT_END_CHAT,
        STALE_UNASSIGNED,
        STALE_USER_ACTIVITY,
        NOT_FINISHED
    }

    companion object {
        // Statuses for which a chat counts as active
        private val ACTIVE_STATES = arrayOf(ChatStatus.CREATED, ChatStatus.STARTED, ChatStatus.AWAITING_AGENT)
    }
}
