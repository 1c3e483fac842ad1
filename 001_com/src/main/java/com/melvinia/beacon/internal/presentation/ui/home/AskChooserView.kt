/*
 * A LinearLayout inflates its own chooser layout once XML inflation finishes, fills titles from a
 * string provider, and tints icons and headers from a color palette supplied by Koin. Callers
 * attach the three click callbacks with setOnClickListeners and then call showAgents to reveal the
 * content. showAgents reruns the same setup every time before changing visibility, so text and
 * colors are reapplied. It then either fades items in on a staggered schedule or shows them
 * immediately according to the flags.
 */
package com.melvinia.beacon.internal.presentation.ui.home

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.graphics.ColorUtils
import com.melvinia.beacon.di.koin.KoinAccess
import com.melvinia.beacon.form.model.AgentAvatarListAdapter
import com.melvinia.beacon.internal.presentation.common.BeaconStringProvider
import com.melvinia.beacon.internal.presentation.common.ColorPalette
import com.melvinia.beacon.internal.presentation.common.widget.AgentsView
import com.melvinia.beacon.internal.presentation.extensions.view.animateVisible
import com.melvinia.beacon.internal.presentation.extensions.view.hideView
import com.melvinia.beacon.internal.presentation.extensions.view.showOrHide
import com.melvinia.beacon.internal.presentation.extensions.view.tintBackground
import com.melvinia.beacon.internal.presentation.extensions.view.tintIcon
import com.melvinia.beacon.internal.presentation.extensions.view.tintSecondaryText
import com.melvinia.beacon.internal.presentation.extensions.view.tintText
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_view_ask_chooser.view.*
import kotlin.LazyThreadSafetyMode

internal class AskChooserView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr), KoinAccess {
    /**
     * LazyThreadSafetyMode.NONE skips locking, so the first access, which resolves the provider
     * from Koin, is expected on one thread.
     */
    private val stringResolver: BeaconStringProvider by lazy(LazyThreadSafetyMode.NONE) { getKoin().get<BeaconStringProvider>() }
    private val colors: ColorPalette by lazy(LazyThreadSafetyMode.NONE) { getKoin().get<ColorPalette>() }
    /**
     * Alpha is on the 0–255 scale, so 128/255 is just over half.
     */
    private val tintAlpha = 128 // 50%

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The children must be attached to this view before setupChildren runs, because its
        // synthetic view accessors look them up here.
        View.inflate(context, R.layout.hs_beacon_view_ask_chooser, this)
        setupChildren()
    }

    private fun setupChildren() {
        bindText()
        applyColors()
        homeAskAgents.setConfig(AgentsView.Config.AdaptiveMode.HEADER)
    }

    private fun applyColors() {
        homeAskChooseEmailImage.tintImage(colors)
        homeAskChooseChatImage.tintImage(colors)
        homeAskToolBarExtension.tintBackground(colors)
        homeAskToolBarExtensionBehindMessage.tintBackground(colors)
        homeAskTitle.tintText(colors)
        homeAskSubTitle.tintSecondaryText(colors)
    }

    /**
     * The background keeps the primary color's RGB and replaces only its alpha, so 0xFF3366CC
     * becomes 0x803366CC.
     */
    private fun ImageView.tintImage(palette: ColorPalette) {
        tintIcon(colors)
        backgroundTintList = ColorStateList.valueOf(
            ColorUtils.setAlphaComponent(palette.primaryColor(), tintAlpha)
        )
    }

    private fun bindText() {
        homeAskTitle.text = stringResolver.startConversationText()
        homeAskSubTitle.text = stringResolver.preferredChannelText()
        homeAskPreviousMessagesButton.text = stringResolver.previousMessagesText()

        homeAskChooseChatTitle.text = stringResolver.chatButtonText()
        homeAskChooseChatDescription.text = stringResolver.chatButtonDescriptionText()
        // The chat image's accessibility label reuses the chat button title.
        homeAskChooseChatImage.contentDescription = stringResolver.chatButtonText()

        homeAskChooseEmailTitle.text = stringResolver.messageButtonText()
        homeAskChooseEmailDescription.text = stringResolver.noTimeToWaitText()
        homeAskChooseEmailImage.contentDescription = stringResolver.messageButtonText()
    }

    /**
     * Each call replaces the previous listeners. Chat and email clicks go to the inner views, not
     * to their containers.
     */
    fun setOnClickListeners(
        messageOnClick: () -> Unit,
        chatOnClick: () -> Unit,
        previousMessageOnClick: () -> Unit
    ) {
        homeAskPreviousMessagesButton.setOnClickListener { previousMessageOnClick() }
        homeAskChatChooseChat.setOnClickListener { chatOnClick() }
        homeAskChooseEmail.setOnClickListener { messageOnClick() }
    }

    fun showAgents(
        showChatChooser: Boolean,
        showPreviousMessages: Boolean,
        agents: AgentAvatarListAdapter,
        animate: Boolean
    ) {
        // Rebinding on every call picks up any string or palette values that changed since
        // inflation.
        setupChildren()
        // renderAgents hands each view to this lambda, which fades it in with the title's timing
        // only when animating.
        homeAskAgents.renderAgents(agents) {
            if (animate) {
                it.animateVisible(duration = 300, delay = 300)
            }
        }

        if (animate) {
            homeAskTitle.animateVisible(duration = 300, delay = 300)
            homeAskSubTitle.animateVisible(duration = 300, delay = 300)
            // The radius is 15dp converted to pixels, so a density of 2.0 gives 30px.
            val density = this.resources.displayMetrics.density
            val radius = 15 * density
            // The delays stagger the items: title and subtitle at 300ms, email at 400ms, chat at
            // 500ms and previous messages at 700ms, each lasting 300ms.
            homeAskChooseEmailContainer.animateVisible(duration = 300, delay = 400, radius = radius)
            // Only the chat and previous-messages items take a visibility flag; the email
            // container call passes none.
            homeAskChatChooseChatContainer.animateVisible(
                showChatChooser,
                duration = 300,
                delay = 500,
                radius = radius
            )
            homeAskPreviousMessagesButton.animateVisible(
                showPreviousMessages,
                duration = 300,
                delay = 700
            )
        } else {
            // Without animation the title, subtitle and email option are always shown.
            homeAskTitle.showOrHide(true)
            homeAskSubTitle.showOrHide(true)
            homeAskChooseEmailContainer.showOrHide(true)
            // The chat option and the previous-messages button depend on the caller's flags in
            // both branches.
            homeAskChatChooseChatContainer.showOrHide(showChatChooser)
            homeAskPreviousMessagesButton.showOrHide(showPreviousMessages)
        }
    }
}
