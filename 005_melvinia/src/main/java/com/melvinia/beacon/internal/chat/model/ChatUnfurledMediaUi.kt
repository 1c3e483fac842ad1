/*
 * Holds an unfurled link preview's URL, title, description, thumbnail, MIME type and HTML, and
 * passes its id, status and author to ChatItemUi as a user-visible, non-system item of type
 * unfurledMedia.
 */
package com.melvinia.beacon.internal.chat.model

internal data class ChatUnfurledMediaUi(
    val unfurledMediaId: String,
    val unfurledMediaStatus: ChatEventStatus,
    val unfurledMediaAuthorUi: AuthorUi,
    val url: String,
    val unfurlMediaType: String,
    val title: String,
    val description: String,
    val thumbnailUrl: String,
    val mime: String,
    val html: String,
) : ChatItemUi(
        id = unfurledMediaId,
        type = ChatEventType.unfurledMedia,
        status = unfurledMediaStatus,
        authorUi = unfurledMediaAuthorUi,
        isSystemMessage = false,
        userVisisble = true,
    )
