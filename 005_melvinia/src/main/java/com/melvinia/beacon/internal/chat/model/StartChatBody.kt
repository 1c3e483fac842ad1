/*
 * Holds the body for starting a chat, where subject and timeline are required, custom fields
 * default to empty and subscribe defaults to null.
 */
package com.melvinia.beacon.internal.chat.model

import com.melvinia.beacon.internal.ui.model.ApiTimelineEvent
import com.melvinia.beacon.internal.ui.model.BeaconCustomField

data class StartChatBody(
    val subject: String,
    val timeline: List<ApiTimelineEvent>,
    val customFields: List<BeaconCustomField> = emptyList(),
    val subscribe: String? = null
)
