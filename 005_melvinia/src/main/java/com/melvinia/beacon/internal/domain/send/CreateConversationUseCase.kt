/*
 * Sends a new conversation to the remote API and turns the outcome into a view state. invoke
 * gathers the non-empty custom field values and the tracker's recent events, then calls
 * createConversation. Only after that call returns does it clear the tracker and store the
 * sender's name in the datastore. Any Throwable along the way becomes SendMessageError instead of
 * propagating.
 */
package com.melvinia.beacon.internal.domain.send

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.api.RemoteApiClient
import com.melvinia.beacon.internal.domain.activity.TimelineTracker
import com.melvinia.beacon.internal.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.model.emptyCustomFieldValue
import com.melvinia.beacon.internal.store.BeaconViewState
import com.melvinia.beacon.internal.store.SendMessageAction
import com.melvinia.beacon.internal.store.SendMessageViewState

internal class CreateConversationUseCase(
    private val apiClient: RemoteApiClient,
    private val datastore: BeaconDatastore,
    private val tracker: TimelineTracker
) {

    suspend operator fun invoke(
        action: SendMessageAction.SendMessage
    ): BeaconViewState {
        return try {
            val customFields: List<BeaconCustomFieldValue> = action.buildCustomFieldsList()
            val events = tracker.lastEvents()
            apiClient.createConversation(action, customFields, events)
            // Reached only when createConversation returns without throwing, so a failed send
            // leaves the tracker and the stored name untouched.
            tracker.clear()
            datastore.name = action.formFieldValues.name
            SendMessageViewState.MessageSent
        } catch (e: Throwable) {
            SendMessageViewState.SendMessageError(e)
        }
    }

    private fun SendMessageAction.SendMessage.buildCustomFieldsList(): List<BeaconCustomFieldValue> {
        val nonEmptyCustomFields = mutableListOf<BeaconCustomFieldValue>()

        formFieldValues.fields.keys.forEach { customField ->
            val value = formFieldValues.fields[customField]

            // Values equal to emptyCustomFieldValue() are dropped, so only filled-in fields are
            // sent; the output follows the map's key iteration order.
            if (value != emptyCustomFieldValue()) {
                nonEmptyCustomFields.add(value!!)
            }
        }

        return nonEmptyCustomFields
    }

}
