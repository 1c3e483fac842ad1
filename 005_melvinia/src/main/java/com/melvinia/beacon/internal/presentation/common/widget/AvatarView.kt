package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.util.AttributeSet

/**
 * The avatar drawn by AgentsView, the chat and the rating view: a participant avatar that shows
 * the image, or the initials when there is none.
 */
class AvatarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ParticipantAvatarView(context, attrs, defStyleAttr) {

    fun renderAvatarOrInitials(initials: String, imageUrl: String?) = renderOrInitials(initials, imageUrl)

    fun setAvatarElevation(elevationPx: Int) {
        elevation = elevationPx.toFloat()
    }
}
