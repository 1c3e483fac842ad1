package com.melvinia.beacon.internal.data.realtime

import androidx.annotation.Keep
import com.melvinia.beacon.internal.data.remote.chat.UserApi

/**
 * Payload of the typing client events. isNote defaults to false, so an event built without it
 * counts as ordinary typing rather than note typing.
 */
@Keep
internal data class RealTimeTypingEvent(
    val user: UserApi?,
    val isNote: Boolean = false
)
