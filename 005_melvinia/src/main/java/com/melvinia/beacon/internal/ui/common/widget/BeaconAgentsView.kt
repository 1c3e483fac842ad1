/*
 * Header view that shows up to five agent avatars or, when no agent has an image, a tinted plane
 * placeholder. The layout is inflated into this view in onFinishInflate, and the avatar list looks
 * up its children lazily, so renderAgentsOrPlaceholder must not run before inflation. The agents
 * field remembers the last list drawn, so an identical list that has images is not drawn again.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.melvinia.beacon.core.di.koin.BeaconKoinComponent
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.extensions.fadeIn
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.ui.R
import org.koin.core.inject

internal class BeaconAgentsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr), BeaconKoinComponent {

    /**
     * The order maps agent index to slot: the first agent goes to beaconAvatarThree, the second to
     * beaconAvatarTwo, and so on.
     */
    private val avatarsViews: List<BeaconAvatarView> by lazy {
        listOf<BeaconAvatarView>(
            findViewById(R.id.beaconAvatarThree),
            findViewById(R.id.beaconAvatarTwo),
            findViewById(R.id.beaconAvatarFour),
            findViewById(R.id.beaconAvatarOne),
            findViewById(R.id.beaconAvatarFive)
        )
    }

    var agents: List<BeaconAgent> = emptyList()
    private val colours: BeaconColours by inject()

    override fun onFinishInflate() {
        super.onFinishInflate()
        View.inflate(context, R.layout.hs_beacon_view_agents, this)
    }

    fun renderAgentsOrPlaceholder(agents: List<BeaconAgent>) {
        // Repeating the same list of agents with avatars skips rendering. Placeholder calls
        // always re-render.
        if (!isContentAlreadyRendered(agents)) {
            if (areAnyAvatarsAvailable(agents)) {
                renderAgents(agents)
            } else {
                this.agents = agents
                renderPlaceholder()
            }
        }
    }

    private fun renderAgents(agents: List<BeaconAgent>) {
        findViewById<ImageView>(R.id.beaconHeaderPlaceholder).hide()

        this@BeaconAgentsView.agents = agents

        // Agents beyond the fifth are ignored, so seven agents fill all five slots and the last
        // two are dropped.
        agents.indices.forEach { i ->
            val agent = agents[i]
            if (i < avatarsViews.size) {
                // An agent without an image still goes through renderOrHide but gets no fade-in.
                avatarsViews[i].renderOrHide(agent.image)
                if (agent.image != null) {
                    avatarsViews[i].fadeIn()
                }
            }
        }
    }

    private fun renderPlaceholder() {
        ContextCompat.getDrawable(context, R.drawable.hs_beacon_plane)?.let { drawable ->
            findViewById<ImageView>(R.id.beaconHeaderPlaceholder)
                .setImageDrawable(
                    drawable.apply {
                        // SRC_ATOP tints the plane with the injected placeholder colour while
                        // keeping the drawable's shape.
                        setColorFilter(colours.placeholderColour(), PorterDuff.Mode.SRC_ATOP)
                    }
                )
            findViewById<ImageView>(R.id.beaconHeaderPlaceholder).fadeIn()
        }
    }

    private fun isContentAlreadyRendered(agents: List<BeaconAgent>): Boolean {
        // This uses List equality, so the result depends on how BeaconAgent implements equals.
        return areAnyAvatarsAvailable(agents) && this.agents == agents
    }

    private fun areAnyAvatarsAvailable(agents: List<BeaconAgent>) = agents.any { it.image != null }
}
