/*
 * Shows up to five agent avatars in a header, or hides the header when any agent lacks an image.
 * Callers go through renderAgentsOrHide, which skips a list equal to the one already stored, then
 * either hides the view or fills avatar slots and shows it. The slots come from a layout inflated
 * into this view in onFinishInflate and are looked up once, so rendering must come after
 * inflation.
 */
package com.melvinia.beacon.internal.ui.common.widget

import beacon.sdk.core.shared.common.koin.BeaconKoinComponent
import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.melvinia.beacon.internal.chat.common.widget.ResizableAvatarView
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.extensions.fadeIn
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.ui.R
import org.koin.core.inject

class AgentsHeaderView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr), BeaconKoinComponent {

    var agents: List<BeaconAgent> = emptyList()
    /**
     * Maps agent index to slot: index 0 goes to beaconAvatarThree, 1 to beaconAvatarTwo, 2 to
     * beaconAvatarFour, 3 to beaconAvatarOne, 4 to beaconAvatarFive.
     */
    private val avatarsViews: List<ResizableAvatarView> by lazy {
        listOf(
            findViewById<ResizableAvatarView>(R.id.beaconAvatarThree),
            findViewById<ResizableAvatarView>(R.id.beaconAvatarTwo),
            findViewById<ResizableAvatarView>(R.id.beaconAvatarFour),
            findViewById<ResizableAvatarView>(R.id.beaconAvatarOne),
            findViewById<ResizableAvatarView>(R.id.beaconAvatarFive)
        )
    }
    private val colours: BeaconColours by inject()

    private infix fun renderAgents(agents: List<BeaconAgent>) {
        this.agents = agents
        agents.forEachIndexed { index, agent ->
            if (index < avatarsViews.size) {
                val resizableAvatarView = avatarsViews[index]

                resizableAvatarView.setImage(agent.image)
                if (agent.image != null) {
                    resizableAvatarView.fadeIn()
                }
            }
        }
    }

    private fun isContentAlreadyRendered(agents: List<BeaconAgent>): Boolean {
        // A stored empty list never counts as rendered, so empty input is processed again on every
        // call.
        return this.agents.isNotEmpty() && this.agents == agents
    }

    // True only when every agent has an image (also for an empty list)
    private fun areAnyAvatarsAvailable(agents: List<BeaconAgent>): Boolean {
        return agents.all { !it.image.isNullOrEmpty() }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        inflate(context, R.layout.hs_beacon_view_agents, this)
        clipChildren = false
        clipToPadding = false
    }

    fun renderAgentsOrHide(agents: List<BeaconAgent>) {
        if (isContentAlreadyRendered(agents)) return
        if (!areAnyAvatarsAvailable(agents)) {
            hide()
        } else {
            renderAgents(agents)
            show()
        }
    }
}
