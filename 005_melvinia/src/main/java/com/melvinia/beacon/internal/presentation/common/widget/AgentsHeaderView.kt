/*
 * Shows up to five agent avatars in a header and hides the header when there are no agents.
 * `renderAgentsOrHide` is the entry point: it keeps the last `Agents` value and skips the work
 * when an equal value arrives. Otherwise it passes the list to `renderAgents`, which fills the
 * avatar slots in a fixed order and hides any slots left over.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import core.beacon.app.ui.common.chat.agents.Agent
import core.beacon.app.ui.common.chat.agents.Agents
import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.melvinia.beacon.internal.presentation.extensions.view.animateAlpha
import com.melvinia.beacon.internal.presentation.extensions.view.hide
import com.melvinia.beacon.internal.presentation.extensions.view.show
import com.melvinia.beacon.ui.R

class AgentsHeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Lazy, so the lookups run on first use, after `init` has inflated the layout. The order here
     * is the fill order: the first agent goes to `beaconAvatarThree`, the second to
     * `beaconAvatarTwo`, and so on.
     */
    private val avatarViews by lazy {
        listOf(
            findViewById<ResizableAvatarView>(R.id.beaconAvatarThree),
            findViewById<ResizableAvatarView>(R.id.beaconAvatarTwo),
            findViewById<ResizableAvatarView>(R.id.beaconAvatarFour),
            findViewById<ResizableAvatarView>(R.id.beaconAvatarOne),
            findViewById<ResizableAvatarView>(R.id.beaconAvatarFive)
        )
    }

    private var agents: Agents? = null

    init {
        inflate(context, R.layout.hs_beacon_view_agents, this)
        clipChildren = false
        clipToPadding = false
    }

    /**
     * With 2 agents, slots Three and Two are rendered and slots Four, One and Five are hidden.
     * Agents beyond the fifth are ignored.
     */
    private fun renderAgents(agents: List<Agent>, shouldAnimate: Boolean) {
        show()
        avatarViews.forEachIndexed { index, view ->
            agents.getOrNull(index)?.let { agent ->
                view.renderOrHide(agent.imageUrl())

                // Fades the avatar in over 300 ms after a 300 ms delay, instead of showing it at
                // once.
                if (shouldAnimate) {
                    view.animateAlpha(duration = 300, startDelay = 300)
                } else {
                    view.show()
                }
            } ?: view.hide()
        }
    }

    fun renderAgentsOrHide(agents: Agents, shouldAnimate: Boolean) {
        // Compared with `==`, so an equal `Agents` value leaves the current rendering and
        // animation untouched.
        if (this.agents == agents) return
        this.agents = agents

        // An empty list hides the whole header. The value is still stored, so repeating the same
        // empty value keeps the header hidden.
        agents.agentList()
            .takeIf { it.isNotEmpty() }
            ?.let { renderAgents(agents = it, shouldAnimate = shouldAnimate) } ?: hide()
    }
}
