/*
 * Shows the avatars of up to five conversation participants in a row. Each participant is rendered
 * from its initials and image, and unused slots are hidden.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.melvinia.beacon.internal.domain.model.BeaconConversationParticipant
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.show
import com.melvinia.beacon.ui.R

internal class ParticipantsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * The order here is the fill order, so the first participant goes to
     * `previousMessageParticipantFive` and the fifth goes to `previousMessageParticipantOne`.
     */
    private val avatarViews by lazy {
        listOf(
            findViewById<ParticipantAvatarView>(R.id.previousMessageParticipantFive),
            findViewById<ParticipantAvatarView>(R.id.previousMessageParticipantFour),
            findViewById<ParticipantAvatarView>(R.id.previousMessageParticipantThree),
            findViewById<ParticipantAvatarView>(R.id.previousMessageParticipantTwo),
            findViewById<ParticipantAvatarView>(R.id.previousMessageParticipantOne)
        )
    }

    init {
        inflate(context, R.layout.hs_beacon_view_participants, this)
        clipChildren = false
        clipToPadding = false
    }

    /**
     * With 3 participants, slots Five, Four and Three are filled and slots Two and One are hidden.
     * Participants past the fifth are dropped.
     */
    fun renderParticipants(agents: List<BeaconConversationParticipant>) {
        avatarViews.forEachIndexed { index, view ->
            agents.getOrNull(index)?.let { agent ->
                view.renderOrInitials(
                    initials = agent.initials,
                    imageUrl = agent.image
                )
                // Shown after rendering, because a slot may have been hidden by an earlier call
                // with fewer participants.
                view.show()
            } ?: view.hide()
        }
    }
}
