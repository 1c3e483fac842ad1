/*
 * Starts a conversation from a submitted message form and turns the outcome into an MVI result. It
 * sends the form, custom field values, recent timeline events and session attributes to the remote
 * service. Only after that call succeeds does it mark that previous conversations exist, clear
 * session state and, for an identified customer, register the push token against the new
 * conversation id.
 */
package com.melvinia.beacon.conversation.results

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.presentation.push.PushTokenRepository
import com.melvinia.beacon.activity.cache.TimelineEventCache
import com.melvinia.beacon.config.fetch.IdentifyCustomerUseCase
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.data.remote.BeaconService
import com.melvinia.beacon.internal.domain.model.emptyCustomFieldValue
import com.melvinia.beacon.internal.presentation.mvi.legacy.MviResult
import com.melvinia.beacon.internal.presentation.ui.message.MessageIntent.SendMessage
import com.melvinia.beacon.internal.presentation.ui.message.MessageResult
import kotlin.coroutines.cancellation.CancellationException

internal class StartConversationUseCase(
    private val apiClient: BeaconService,
    private val pushSubscriptionDelegate: PushTokenRepository,
    private val datastore: BeaconDatastore,
    private val tracker: TimelineEventCache,
    private val identifyCustomerUseCase: IdentifyCustomerUseCase
) {

    /**
     * Runs only after a conversation was created, so a failed send keeps the events, attributes
     * and prefilled form.
     */
    private fun clearSession() {
        tracker.clear()

        datastore.clearSessionAttributes()
        datastore.clearPrefilledForm()
    }

    /**
     * Keeps values in the map's key order and drops any equal to emptyCustomFieldValue, so
     * untouched fields are not sent.
     */
    private fun buildCustomFieldValues(sendMessage: SendMessage): List<CustomFieldValue> {
        return sendMessage.formFieldValues.fields.keys.mapNotNull { key ->
            val value = sendMessage.formFieldValues.fields[key]
            if (value != emptyCustomFieldValue) value!! else null
        }
    }

    suspend fun startConversation(sendMessage: SendMessage): MviResult {
        // Any exception but cancellation, from building and sending the request or from the
        // follow-up steps, is returned as a FormError instead of thrown.
        return runCatching {
            val customFieldValues = buildCustomFieldValues(sendMessage)
            val timelineEvents = tracker.getRecentEvents()
            // A non-empty stored name wins; a null or empty one falls back to the form's name,
            // e.g. null becomes "" and then the form value.
            val name = datastore.name.orEmpty()
                .takeIf(String::isNotEmpty) ?: sendMessage.formFieldValues.name

            val formFieldValues = sendMessage.formFieldValues.copy(
                name = name
            )

            apiClient.createConversation(
                formFieldValues,
                customFieldValues,
                timelineEvents,
                datastore.sessionAttributes
            )
        }.mapCatching { conversationId ->

            datastore.hasPreviousConversations = true

            clearSession()

            // From here on an exception also becomes FormError, although the conversation already
            // exists.
            if (identifyCustomerUseCase.identifyCustomer()) {
                pushSubscriptionDelegate.registerPushToken(conversationId)
            }

            MessageResult.MessageSent(
                showPreviousMessages = datastore.enablePreviousMessages
            )
        }.getOrElse { throwable ->
            if (throwable is CancellationException) throw throwable
            MessageResult.FormError(throwable)
        }
    }
}
