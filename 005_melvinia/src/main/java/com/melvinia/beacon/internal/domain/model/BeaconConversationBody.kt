/*
 * Collects a conversation's name, subject, text, custom fields, attachment ids, activity events
 * and session attributes.
 */
package com.melvinia.beacon.internal.domain.model

import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue

internal data class BeaconConversationBody(
    val name: String,
    val subject: String,
    val text: String,
    val fields: List<BeaconCustomFieldValue>,
    val attachmentIds: List<String>,
    val activity: List<ApiTimelineEvent>,
    val sessionAttributes: Map<String, String>
)
