/*
 * Shows up to five participant avatars, inflated from its own layout. renderParticipants pairs
 * participants with the avatar slots in order and hides any slot without a participant.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.model.BeaconConversationParticipant
import com.melvinia.beacon.ui.R

internal class BeaconParticipantsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val avatarFive: BeaconAvatarView by lazy {
        findViewById<BeaconAvatarView>(R.id.previous_message_participant_five)
    }

    private val avatarFour: BeaconAvatarView by lazy {
        findViewById<BeaconAvatarView>(R.id.previous_message_participant_four)
    }

    private val avatarThree: BeaconAvatarView by lazy {
        findViewById<BeaconAvatarView>(R.id.previous_message_participant_three)
    }

    private val avatarTwo: BeaconAvatarView by lazy {
        findViewById<BeaconAvatarView>(R.id.previous_message_participant_two)
    }

    private val avatarOne: BeaconAvatarView by lazy {
        findViewById<BeaconAvatarView>(R.id.previous_message_participant_one)
    }

    private fun showAndRenderAvatarView(
        agent: BeaconConversationParticipant,
        avatarView: BeaconAvatarView
    ) {
        avatarView.show()
        avatarView.renderOrInitials(agent.initials, agent.image)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The avatar children are added here, so the lazy avatar lookups only work after inflation
        // finishes.
        inflate(context, R.layout.hs_beacon_view_participants, this)
    }

    fun renderParticipants(agents: List<BeaconConversationParticipant>) {

        // Slots are listed from five down to one, so the first participant goes into avatarFive.
        // With three participants, slots five, four and three show participants 0, 1 and 2, while
        // two and one are hidden; participants past the fifth are not shown.
        val views = arrayOf(
            avatarFive,
            avatarFour,
            avatarThree,
            avatarTwo,
            avatarOne
        )

        views.forEachIndexed { i, item ->
            if (i < agents.size) {
                showAndRenderAvatarView(
                    agents[i],
                    item
                )
            } else {
                item.hide()
            }
        }
    }
}
