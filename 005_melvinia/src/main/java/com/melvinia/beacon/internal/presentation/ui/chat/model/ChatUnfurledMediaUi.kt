package com.melvinia.beacon.internal.presentation.ui.chat.model

import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType

/**
 * Always typed unfurledMedia; only title and description are public.
 */
internal data class ChatUnfurledMediaUi(
    private val unfurledMediaId: String,
    private val unfurledMediaStatus: ChatEventStatus,
    private val unfurledMediaAuthorUi: AuthorUi,
    private val url: String,
    private val unfurlMediaType: String,
    val title: String,
    val description: String,
    private val thumbnailUrl: String,
    private val mime: String,
    private val html: String
) : ChatEventUi(
    id = unfurledMediaId,
    type = ChatEventType.unfurledMedia,
    status = unfurledMediaStatus,
    author = unfurledMediaAuthorUi
)
