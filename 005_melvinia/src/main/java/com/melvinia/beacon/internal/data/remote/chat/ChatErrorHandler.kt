/*
 * Turns chat failures into chat-state changes. A 404 ApiException ends the chat as agent-ended,
 * and other API or IO failures resend the help-bot start message. The three entry points differ in
 * which cases they cover and in what happens to errors that are neither ApiException nor
 * IOException.
 */
package com.melvinia.beacon.internal.data.remote.chat

import com.melvinia.beacon.chat.domain.ChatEventSender
import com.melvinia.beacon.chat.domain.ChatStateManager
import com.melvinia.beacon.chat.domain.ChatStateManager.ChatEndReason.AGENT_END_CHAT
import java.io.IOException
import timber.log.Timber

internal class ChatErrorHandler(
    private val chatState: ChatStateManager,
    private val helpBot: ChatEventSender
) {

    /**
     * Errors that are neither ApiException nor IOException fall through the when and are dropped
     * without logging.
     */
    suspend fun handleErrorSuspend(e: Throwable) {
        when (e) {
            is ApiException -> {
                when {
                    e.isNotFound() -> {
                        chatState.endChat(AGENT_END_CHAT)
                    }
                    else -> {
                        resetHelpBot()
                    }
                }
            }
            is IOException -> {
                resetHelpBot()
            }
        }
    }

    /**
     * Returns true only when a 404 ended the chat. Every other error, including non-404
     * ApiExceptions, is logged and reported as unhandled, with no help-bot reset.
     */
    fun handleError(e: Throwable): Boolean {
        if (e is ApiException) {
            if (e.isNotFound()) {
                chatState.endChat(AGENT_END_CHAT)
                return true
            }
        }
        Timber.d(e, "Ignored Error ${e.message}")
        return false
    }

    /**
     * Unlike handleErrorSuspend, a 401 triggers the missing-email flow and a 404 does not end the
     * chat. Any other error type is passed to f instead of being dropped.
     */
    suspend fun handleErrorWithCallback(e: Throwable, f: (Throwable) -> Unit) {
        when (e) {
            is ApiException -> {
                when {
                    e.isUnauthorized() -> {
                        chatState.onMissingEmail()
                    }
                    else -> {
                        resetHelpBot()
                    }
                }
            }
            is IOException -> {
                resetHelpBot()
            }
            else -> f.invoke(e)
        }
    }

    suspend fun resetHelpBot() {
        helpBot.sendStartMessage()
    }
}
