/*
 * Renders a row of overlapping agent avatars inside a FrameLayout. setConfig must be called before
 * renderAgents. renderAgents picks and trims the agent list, clears old children, and chooses a
 * placement strategy from the config type and the agent count. HeaderAvatar inflates each avatar
 * and waits for its first pre-draw to read the measured width. It then gives the avatar a square
 * size, a start margin that shifts it along the row with partial overlap, and an elevation.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import androidx.core.view.OneShotPreDrawListener
import com.melvinia.beacon.agent.AgentUi
import com.melvinia.beacon.agent.AgentsUi
import com.melvinia.beacon.internal.presentation.extensions.views.dpToPx
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.ui.R

internal class AgentsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Its subtype decides between the single, even/odd and simple paths, and which layout
     * resources are inflated.
     */
    private lateinit var config: Config

    fun setConfig(config: Config) {
        // A null overlap keeps the current value, either the default or one from an earlier
        // config; an out-of-range value throws IllegalArgumentException before the config is
        // stored.
        config.avatarOverlapPercentage?.let { setAvatarOverlapPercentage(it) }
        this.config = config
    }

    private fun setAvatarOverlapPercentage(value: Float) {
        require(value in 0f..1f) {
            "The avatarOverlapPercentage must be a number contained in [0,1]"
        }
        avatarOverlapPercentage = value
    }

    /**
     * Holds the list after trimming to maxVisibleAgents; addView reads each agent from it by
     * position.
     */
    private var currentAgents: List<AgentUi> = emptyList()
    private var avatarOverlapPercentage: Float = DEFAULT_AVATAR_OVERLAP_PERCENTAGE

    init {
        // Lets avatars and their elevation shadows draw past the view and padding bounds without
        // being cut off.
        clipChildren = false
        clipToPadding = false
    }

    fun renderAgents(
        agents: AgentsUi,
        enterAnimation: (view: View) -> Unit = {},
        agentsWithAvatarOnly: Boolean = true,
        hideIfEmpty: Boolean = true,
        maxVisibleAgents: Int = DEFAULT_MAX_VISIBLE_AGENTS,
    ) {
        // Throws IllegalStateException when setConfig has not run, since addView reads config.
        check(::config.isInitialized) { "You must call setConfig first!" }

        val newList = if (agentsWithAvatarOnly) {
            agents.namedItems
        } else {
            agents.items
        }

        // An equal list skips all work, keeping the existing views and not replaying
        // enterAnimation.
        if (currentAgents == newList) {
            return
        }

        // coerceAtMost keeps the end inside the list, so 3 agents with a limit of 5 yields all 3;
        // subList returns a view backed by newList.
        currentAgents = newList.subList(0, maxVisibleAgents.coerceAtMost(newList.size))

        // Clearing first means an empty list also removes previously rendered avatars.
        removeAllViews()

        if (currentAgents.isEmpty()) {
            if (hideIfEmpty) {
                hide()
            }
            return
        }

        if (config is Config.SimpleMode) {
            renderSimpleMode()
        } else {
            val size = currentAgents.size
            // With AdaptiveMode, 1 agent uses the single layout, 2 or 4 agents the even path, and
            // 3 or 5 agents the odd path.
            when {
                size == 1 -> renderSingle()
                size % 2 == 0 -> renderEven()
                else -> renderOdd()
            }
        }

        enterAnimation(this)
    }

    private fun renderSimpleMode() {
        renderEven()
    }

    private fun renderSingle() {
        addView(HeaderAvatar.Type.SINGLE)
    }

    // Adds avatars in pairs from both ends towards the middle; the middle one gets the highest elevation.
    private fun renderOdd() {
        val size = currentAgents.size
        val lastPictureIndex = size - 1
        // For 5 agents: positions 0 and 4 get relative elevation 0, positions 1 and 3 get 1, and
        // the middle position 2 gets 5, giving 4, 4, 8, 8 and 24 dp.
        val firstHalfLastIndex = lastPictureIndex / 2

        (0 until firstHalfLastIndex).forEach {
            addView(position = it, relativeElevationPosition = it)
            addView(position = lastPictureIndex - it, relativeElevationPosition = it)
        }

        addView(position = firstHalfLastIndex, relativeElevationPosition = size)
    }

    private fun renderEven() {
        val last = currentAgents.size - 1
        for (it in 0..last) {
            // All avatars share the lowest elevation, so stacking follows add order and later
            // positions draw over earlier ones.
            addView(position = it, relativeElevationPosition = 0)
        }
    }

    private fun addView(
        type: HeaderAvatar.Type = HeaderAvatar.Type.REGULAR,
        position: Int = 0,
        relativeElevationPosition: Int = 0
    ) {
        val view: AvatarView = when (type) {
            HeaderAvatar.Type.REGULAR -> {
                HeaderAvatar.regular(
                    parent = this,
                    config = config,
                    position = position,
                    overlapPercentage = avatarOverlapPercentage,
                    relativeElevationPosition = relativeElevationPosition
                )
            }
            // renderSingle is the only caller passing SINGLE, and it runs only when config is not
            // SimpleMode, which leaves AdaptiveMode for the cast; position stays 0, so the first
            // agent is shown.
            HeaderAvatar.Type.SINGLE -> {
                HeaderAvatar.single(
                    parent = this,
                    config = config as Config.AdaptiveMode
                )
            }
        }

        // position indexes currentAgents, so every caller passes a value below its size.
        val agentUi = currentAgents[position]
        view.renderAvatarOrInitials(agentUi.initials, agentUi.image)
        // Resolves to ViewGroup.addView, because the argument is a View rather than this private
        // overload's parameters.
        addView(view)
    }

    sealed class Config {
        abstract val avatarOverlapPercentage: Float?

        data class SimpleMode(
            @LayoutRes val itemLayoutRes: Int,
            override val avatarOverlapPercentage: Float? = null,
        ) : Config()

        data class AdaptiveMode(
            @LayoutRes val singleLayoutRes: Int,
            @LayoutRes val evenOddLayoutRes: Int,
            override val avatarOverlapPercentage: Float? = null,
        ) : Config() {
            companion object {
                /**
                 * Preset with the header layouts and no overlap override, so the current overlap
                 * fraction stays in effect.
                 */
                val HEADER =
                    AdaptiveMode(
                        singleLayoutRes = R.layout.hs_beacon_view_avatar_single,
                        evenOddLayoutRes = R.layout.hs_beacon_view_avatar_even_odd,
                    )
            }
        }
    }

    private object HeaderAvatar {

        enum class Type { REGULAR, SINGLE }

        private fun create(
            parent: ViewGroup,
            @LayoutRes layout: Int,
            overlapPercentage: Float = 0f,
            position: Int = 0,
            relativeElevationPosition: Int = 0,
        ): AvatarView {
            val inflater = LayoutInflater.from(parent.context)
            val avatarView = inflater.inflate(layout, parent, false)
            // Throws IllegalStateException if the layout root is not an AvatarView; with
            // attachToRoot false the root is returned unattached, for the caller to add.
            check(avatarView is AvatarView) { "The layout provided to AgentsView must be an AvatarView" }
            avatarView.also {
                // Runs once just before the first draw, after measuring, so the width is known.
                OneShotPreDrawListener.add(it) {
                    val size = it.width
                    // Example: width 40 px, overlap 0.15 and position 2 give a displacement of 12,
                    // so marginStart is 80 − 12 = 68.
                    val currentDisplacementPx = (size * overlapPercentage * position).toInt()
                    val params = FrameLayout.LayoutParams(size, size)
                    params.marginStart = (position * size - currentDisplacementPx).coerceAtLeast(0)
                    it.layoutParams = params
                    // Relative position 0 gives 4 dp, which dpToPx converts to pixels.
                    val currentElevation = (relativeElevationPosition + 1) * DEFAULT_ELEVATION_MULTIPLIER
                    it.setAvatarElevation(currentElevation.dpToPx())
                }
            }

            return avatarView
        }

        fun regular(
            parent: ViewGroup,
            config: Config,
            position: Int,
            overlapPercentage: Float,
            relativeElevationPosition: Int,
        ): AvatarView {
            val layoutRes = when (config) {
                is Config.SimpleMode -> config.itemLayoutRes
                is Config.AdaptiveMode -> config.evenOddLayoutRes
            }
            return create(
                parent = parent,
                layout = layoutRes,
                overlapPercentage = overlapPercentage,
                position = position,
                relativeElevationPosition = relativeElevationPosition
            )
        }

        fun single(
            parent: ViewGroup,
            config: Config.AdaptiveMode,
        ): AvatarView {
            // Uses the create defaults: no overlap, marginStart 0 and 4 dp elevation.
            return create(
                parent = parent,
                layout = config.singleLayoutRes
            )
        }
    }

    private companion object {
        private const val DEFAULT_ELEVATION_MULTIPLIER = 4
        private const val DEFAULT_AVATAR_OVERLAP_PERCENTAGE: Float = .15f
        private const val DEFAULT_MAX_VISIBLE_AGENTS = 5
    }
}
