/*
 * Builds the home screen's ask chooser: a header with title, subtitle and agent avatars above
 * email, chat and previous-messages options. After inflation it fills the child views with
 * injected strings and page colours. The host then wires callbacks with setClickListeners and
 * calls render, which binds everything again and shows or hides the optional options, with or
 * without staggered fade-ins.
 */
package com.melvinia.beacon.internal.presentation.ui.home

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.graphics.ColorUtils
import com.melvinia.beacon.di.koin.KoinComponentHolder
import com.melvinia.beacon.agent.AgentsUi
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.presentation.common.PageState
import com.melvinia.beacon.internal.presentation.common.widget.AgentsView
import com.melvinia.beacon.internal.presentation.extensions.views.applyBeaconColor
import com.melvinia.beacon.internal.presentation.extensions.views.applyBeaconTextColor
import com.melvinia.beacon.internal.presentation.extensions.views.applyReducedAlphaBeaconTextColor
import com.melvinia.beacon.internal.presentation.extensions.views.fadeIn
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.showOrHide
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_view_ask_chooser.view.*
import org.koin.core.get

internal class AskChooserView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), KoinComponentHolder {
    /**
     * Both injected objects are resolved on first use without synchronization, so that first
     * access has to happen on one thread, as view code on the main thread does.
     */
    private val stringResolver: BeaconStrings by lazy(LazyThreadSafetyMode.NONE) { get<BeaconStrings>() }
    private val colors: PageState by lazy(LazyThreadSafetyMode.NONE) { get<PageState>() }

    /**
     * Alpha on the 0–255 scale, so 128 leaves the icon background tint about half opaque.
     */
    private val tintAlpha = 128

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Inflates the layout into this view itself. The synthetic child references used by
        // configure resolve only after this, so configure has to come after it.
        View.inflate(context, R.layout.hs_beacon_view_ask_chooser, this)
        configure()
    }

    /**
     * Runs after inflation and again at the start of every render, so strings, tints and the
     * agents header mode are all set again each time.
     */
    private fun configure() {
        bindText()
        applyTints()
        homeAskAgents.setConfig(AgentsView.Config.AdaptiveMode.HEADER)
    }

    private fun applyTints() {
        homeAskChooseEmailImage.applyTint(colors)
        homeAskChooseChatImage.applyTint(colors)

        homeAskToolBarExtension.applyBeaconColor(colors)
        homeAskToolBarExtensionBehindMessage.applyBeaconColor(colors)
        homeAskTitle.applyBeaconTextColor(colors)
        homeAskSubTitle.applyReducedAlphaBeaconTextColor(colors)
    }

    private fun ImageView.applyTint(pageState: PageState) {
        applyBeaconColor(colors)
        // Keeps the colour's RGB and replaces only its alpha, so 0xFF2A6FDB becomes 0x802A6FDB
        // behind the icon.
        backgroundTintList = ColorStateList.valueOf(
            ColorUtils.setAlphaComponent(
                pageState.pageSize,
                tintAlpha
            )
        )
    }

    private fun bindText() {
        homeAskTitle.text = stringResolver.wereHereToHelpText
        homeAskSubTitle.text = stringResolver.whatMethodWorksText
        homeAskPreviousMessagesButton.text = stringResolver.previousMessagesText

        homeAskChooseChatTitle.text = stringResolver.chatButtonLabelText
        homeAskChooseChatDescription.text = stringResolver.chatButtonDescriptionText
        // Each icon reuses its option's label as its content description, so screen readers
        // announce the visible title.
        homeAskChooseChatImage.contentDescription = stringResolver.chatButtonLabelText

        homeAskChooseEmailTitle.text = stringResolver.messageButtonLabelText
        homeAskChooseEmailDescription.text = stringResolver.noTimeToWaitAroundText
        homeAskChooseEmailImage.contentDescription = stringResolver.messageButtonLabelText
    }

    /**
     * Each call replaces all three listeners. Chat taps are taken on homeAskChatChooseChat, not on
     * the container that render shows or hides.
     */
    fun setClickListeners(
        messageOnClick: () -> Unit,
        chatOnClick: () -> Unit,
        previousMessageOnClick: () -> Unit
    ) {
        homeAskPreviousMessagesButton.setOnClickListener {
            previousMessageOnClick.invoke()
        }

        homeAskChatChooseChat.setOnClickListener {
            chatOnClick.invoke()
        }

        homeAskChooseEmail.setOnClickListener {
            messageOnClick.invoke()
        }
    }

    fun render(
        showChat: Boolean,
        showPreviousMessages: Boolean,
        agents: AgentsUi,
        animate: Boolean
    ) {
        configure()

        // The callback runs once per avatar view. With animate set, each avatar fades in on the
        // same 300 ms delay as the title.
        homeAskAgents.renderAgents(agents, { avatarView ->
            if (animate) {
                avatarView.fadeIn(duration = 300L, startDelay = 300L)
            }
        })

        // Staggered entrance: title and subtitle start at 300 ms, email at 400, chat at 500 and
        // previous messages at 700. Each lasts 300 ms, so the sequence ends 1000 ms after render.
        if (animate) {
            homeAskTitle.fadeIn(duration = 300L, startDelay = 300L)
            homeAskSubTitle.fadeIn(duration = 300L, startDelay = 300L)

            // 15dp converted to pixels
            val offset = resources.displayMetrics.density * 15
            // The email and chat containers also slide by offset while fading, for example 30 px
            // at density 2.0.
            homeAskChooseEmailContainer.fadeIn(
                duration = 300L,
                startDelay = 400L,
                translationY = offset
            )
            // The arguments are, in order, the visibility flag, the duration, the start delay and
            // the slide offset; the flag is passed here instead of calling showOrHide.
            homeAskChatChooseChatContainer.fadeIn(
                showChat,
                300L,
                500L,
                offset
            )
            homeAskPreviousMessagesButton.fadeIn(
                showPreviousMessages,
                300L,
                700L
            )
        } else {
            // Without animation, the title and subtitle are shown directly.
            homeAskTitle.showOrHide(true)
            homeAskSubTitle.showOrHide(true)

            // The email option is shown unconditionally, while chat and previous messages follow
            // their flags.
            homeAskChooseEmailContainer.showOrHide(true)
            homeAskChatChooseChatContainer.showOrHide(showChat)
            homeAskPreviousMessagesButton.showOrHide(showPreviousMessages)
        }
    }
}
