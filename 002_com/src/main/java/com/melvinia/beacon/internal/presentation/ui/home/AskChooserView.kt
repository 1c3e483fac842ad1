/*
 * Shows a home screen chooser offering email or chat, plus a previous-messages button and an
 * agents header. The layout binding is inflated on construction, and strings and colors come from
 * injected resolvers. setup applies them after XML inflation and again at the start of every
 * render. Callers wire the three click callbacks with setOnClickListeners and call render with
 * visibility flags, the agents summary and an animate flag. Animated renders stagger each
 * element's entry, while static renders toggle visibility directly.
 */
package com.melvinia.beacon.internal.presentation.ui.home

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.graphics.ColorUtils
import theme.BeaconColors
import theme.StringResolver
import com.melvinia.beacon.internal.presentation.common.widget.AgentsView
import com.melvinia.common.extensions.layoutInflater
import extensions.animateIn
import extensions.animateOut
import extensions.hide
import extensions.showIf
import extensions.style
import extensions.styleImage
import extensions.styleSubtitle
import org.koin.core.component.inject
import model.AgentsSummary
import databinding.WidgetAskChooserBinding
import di.KoinAware

internal class AskChooserView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), KoinAware {

    private val binding = WidgetAskChooserBinding.inflate(layoutInflater, this, true)

    private val stringResolver: StringResolver by inject()

    private val colors: BeaconColors by inject()

    /**
     * Alpha component on the 0–255 scale, so 128 is roughly half opacity for the image background
     * tint.
     */
    private val alpha = 128

    private fun setup() {
        bindStrings()
        applyColors()
        binding.homeAskAgents.setConfig(AgentsView.Config.AdaptiveMode.HEADER)
    }

    private fun applyColors() = with(binding) {
        applyImageColors(homeAskChooseEmailImage, colors)
        applyImageColors(homeAskChooseChatImage, colors)

        homeAskToolBarExtension.style(colors)
        homeAskToolBarExtensionBehindMessage.style(colors)
        homeAskTitle.style(colors)
        homeAskSubTitle.styleSubtitle(colors)
    }

    /**
     * The background tint keeps the tint color's RGB but replaces its alpha with 128; for example,
     * 0xFF3366CC becomes 0x803366CC.
     */
    private fun applyImageColors(imageView: ImageView, beaconColors: BeaconColors) {
        imageView.styleImage(colors)
        imageView.backgroundTintList = ColorStateList.valueOf(ColorUtils.setAlphaComponent(beaconColors.tintColor(), alpha))
    }

    private fun bindStrings() = with(binding) {
        homeAskTitle.text = stringResolver.askChooserTitle()
        homeAskSubTitle.text = stringResolver.askChooserSubtitle()
        homeAskPreviousMessagesButton.text = stringResolver.previousMessages()

        homeAskChooseChatTitle.text = stringResolver.chatTitle()
        homeAskChooseChatDescription.text = stringResolver.chatDescription()
        homeAskChooseChatImage.contentDescription = stringResolver.chatTitle()

        homeAskChooseEmailTitle.text = stringResolver.emailTitle()
        homeAskChooseEmailDescription.text = stringResolver.emailDescription()
        homeAskChooseEmailImage.contentDescription = stringResolver.emailTitle()
    }

    /**
     * Android calls onFinishInflate only when the view is inflated from XML; a view built in code
     * is styled once render runs setup.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        setup()
    }

    /**
     * Each call replaces the previously set listener on each of the three views, so only the
     * latest callbacks fire.
     */
    fun setOnClickListeners(
        messageOnClick: () -> Unit,
        chatOnClick: () -> Unit,
        previousMessageOnClick: () -> Unit
    ) {
        binding.homeAskPreviousMessagesButton.setOnClickListener {
            previousMessageOnClick()
        }

        binding.homeAskChooseChatContainer.setOnClickListener {
            chatOnClick()
        }

        binding.homeAskChooseMessageContainer.setOnClickListener {
            messageOnClick()
        }
    }

    fun render(
        showChat: Boolean,
        showPreviousMessage: Boolean,
        agents: AgentsSummary,
        shouldAnimate: Boolean
    ) = with(binding) {
        // Strings and colors are reapplied on every render, so values that change in the resolvers
        // after inflation still show up.
        setup()
        homeAskAgents.renderAgents(
            agents,
            onRendered = { view ->
                if (shouldAnimate) {
                    // The agents view fades in only once its own rendering reports completion, and
                    // only on animated renders.
                    view.animateIn(animationDuration = 300L, startDelay = 300L)
                }
            }
        )

        if (shouldAnimate) {
            homeAskTitle.animateIn(
                animationDuration = 300L,
                startDelay = 300L,
            )
            homeAskSubTitle.animateIn(
                animationDuration = 300L,
                startDelay = 300L,
            )

            // Converts 15dp to pixels for the slide-up offset; for example, a density of 2.0 gives
            // 30px.
            val slideDistance = resources.displayMetrics.density * 15
            // Entry delays are staggered: title and subtitle at 300ms, email at 400ms, chat at
            // 500ms and previous messages at 700ms. The email option is always shown.
            homeAskChooseEmailContainer.animateIn(
                startDelay = 400L,
                animationDuration = 300L,
                translationYDistance = slideDistance
            )

            homeAskChatChooseChatContainer.animateIn(
                startDelay = 500L,
                animationDuration = 300L,
                visible = showChat,
                translationYDistance = slideDistance,
            )

            homeAskPreviousMessagesButton.animateIn(
                startDelay = 700L,
                animationDuration = 300L,
                visible = showPreviousMessage
            )
        } else {
            homeAskTitle.showIf(true)
            homeAskSubTitle.showIf(true)
            homeAskChooseEmailContainer.showIf(true)

            // Chat animates only when its visibility actually changes, so repeated renders with
            // the same flag don't replay the animation. Any state other than VISIBLE, including
            // INVISIBLE, counts as hidden.
            if (showChat && homeAskChatChooseChatContainer.visibility != VISIBLE) {
                homeAskChatChooseChatContainer.animateIn()
            } else if (!showChat && homeAskChatChooseChatContainer.visibility == VISIBLE) {
                homeAskChatChooseChatContainer.animateOut()
            }

            // On the static path, the previous-messages button toggles without animation.
            homeAskPreviousMessagesButton.showIf(showPreviousMessage)
        }
    }
}
