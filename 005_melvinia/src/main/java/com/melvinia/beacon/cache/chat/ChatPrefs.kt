/*
 * Persists chat session state as separate string entries in a private SharedPreferences file,
 * backing the ChatLocalStore interface. Setters write asynchronously with apply, while clear
 * commits synchronously.
 */
package com.melvinia.beacon.cache.chat

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.melvinia.beacon.chat.domain.ChatStateManager.ChatEndReason
import com.melvinia.beacon.chat.domain.ChatStateManager.ChatStatus
import com.melvinia.beacon.internal.data.extensions.getStringOrEmpty

internal class ChatPrefs(context: Context) : ChatLocalStore {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(
            PREFS_FILE_NAME,
            Context.MODE_PRIVATE
        )

    /**
     * Read and written under the CHAT_ID key, and ChatRepository uses this value as the id of the
     * current conversation.
     */
    override var draftMessage: String
        get() = prefs.getStringOrEmpty(CHAT_ID)
        set(value) = prefs.edit().putString(CHAT_ID, value).apply()

    override var draftName: String
        get() = prefs.getStringOrEmpty(CHAT_TOKEN)
        set(value) = prefs.edit().putString(CHAT_TOKEN, value).apply()

    /**
     * Stored as the enum name, with IDLE's name passed as the default; valueOf throws
     * IllegalArgumentException if the stored text matches no ChatStatus.
     */
    override var syncStatus: ChatStatus
        get() = ChatStatus.valueOf(
            prefs.getStringOrEmpty(
                CHAT_STATE,
                ChatStatus.IDLE.name
            )
        )
        set(value) = prefs.edit().putString(CHAT_STATE, value.name).apply()

    override fun setSyncListener(value: ChatEndReason) {
        prefs.edit().putString(FINISHED_REASON, value.name).apply()
    }

    /**
     * Wipes every key in this file, and commit blocks until the write finishes, which the lint
     * suppression permits.
     */
    @SuppressLint("ApplySharedPref")
    override fun clear() {
        prefs.edit().clear().commit()
    }

    /**
     * True only when the given id equals the value stored under CHAT_ID.
     */
    override fun isSynced(aChatId: String): Boolean {
        return draftMessage == aChatId
    }

    companion object {
        private const val CHAT_STATE = "com.melvinia.beacon.CHAT_STATE"
        private const val CHAT_ID = "com.melvinia.beacon.CHAT_ID"
        private const val CHAT_TOKEN = "com.melvinia.beacon.CHAT_TOKEN"
        private const val FINISHED_REASON = "com.melvinia.beacon.FINISHED_REASON"
        private const val PREFS_FILE_NAME = "com.melvinia.beacon.chat_prefs"
    }
}
