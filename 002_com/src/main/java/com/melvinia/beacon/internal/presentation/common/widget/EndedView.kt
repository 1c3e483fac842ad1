/*
 * Shows the end-of-chat screen: an icon, a header, an optional description, a return-home button
 * and a secondary button. Each public render method picks its icon and strings and passes them to
 * renderIconHeaderAndDescription. It then sets the secondary button and the click callbacks. The
 * two success variants also tint the icon, after the shared step has cleared any tint. The
 * return-home label and button style are applied once in onFinishInflate, while each render call
 * overwrites the parts that change.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.RelativeLayout
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import b0.BeaconColors
import b0.StringResolver
import com.melvinia.beacon.ui.R
import com.melvinia.common.extensions.layoutInflater
import e0.setClickListener
import e0.setGone
import e0.setInvisible
import e0.setVisible
import e0.styleButton
import f0.KoinAware
import org.koin.core.component.inject
import z0.EndedBinding

internal class EndedView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : RelativeLayout(context, attrs, defStyle, defStyleRes), KoinAware {

    /**
     * Koin's inject() is lazy, so the resolver and colors are looked up on first access rather
     * than at construction.
     */
    private val stringResolver: StringResolver by inject()
    private val colors: BeaconColors by inject()

    /**
     * Attaching to this view during construction means the child views exist before any render
     * method or onFinishInflate reads the binding.
     */
    private val binding = EndedBinding
        .inflate(layoutInflater, this, true)

    private fun applyStrings() {
        binding.endedReturnHomeButton.text = stringResolver.returnHomeButtonLabel()
    }

    private fun applyColors() {
        binding.endedReturnHomeButton.styleButton(colors)
    }

    private fun renderIconHeaderAndDescription(
        @DrawableRes iconId: Int,
        header: String,
        description: String
    ) {
        setVisible()
        // Clearing the tint first stops a success tick's tint from carrying over onto the sad icon
        // when the same view is rendered again.
        ImageViewCompat.setImageTintList(binding.endedIconImage, null)
        binding.endedIconImage.setImageDrawable(ContextCompat.getDrawable(context,
            iconId))

        binding.endedHeaderText.text = header

        // An empty description hides its text view
        if (description.isEmpty()) {
            binding.endedDescriptionText.setInvisible()
        } else {
            binding.endedDescriptionText.text = description
            binding.endedDescriptionText.setVisible()
        }
    }

    /**
     * Android calls this only when the view is inflated from layout XML, so the return-home label
     * and style are set there and nowhere else.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        applyColors()
        applyStrings()
    }

    fun renderAgentNotAssignedUserLeft(returnHomeClick: () -> Unit) {
        renderIconHeaderAndDescription(
            R.drawable.hs_beacon_ic_emoji_sad,
            stringResolver.endedTitle(),
            stringResolver.agentLeftDescription()
        )
        // The failure cases offer only return home, and hiding here also removes a secondary
        // button left visible by an earlier success render.
        binding.endedSecondaryButton.setGone()
        binding.endedReturnHomeButton.setClickListener { returnHomeClick() }
        setVisible()
    }

    fun renderChatWasNotAssigned(returnHomeClick: () -> Unit) {
        renderIconHeaderAndDescription(
            R.drawable.hs_beacon_ic_emoji_sad,
            stringResolver.endedTitle(),
            stringResolver.chatNotAssignedDescription()
        )
        binding.endedSecondaryButton.setGone()
        binding.endedReturnHomeButton.setClickListener { returnHomeClick() }
        setVisible()
    }

    fun renderChatEndedSuccessfully(
        showEmailTranscriptMessage: Boolean,
        showViewConversationButton: Boolean,
        returnHomeClick: () -> Unit,
        viewConversationClick: () -> Unit
    ) {
        // When showEmailTranscriptMessage is false, the empty string makes
        // renderIconHeaderAndDescription hide the description text.
        val description = if (showEmailTranscriptMessage) {
            stringResolver.emailTranscriptMessage()
        } else ""
        renderIconHeaderAndDescription(
            R.drawable.hs_beacon_chat_ic_tick,
            stringResolver.chatEndedTitle(),
            description
        )
        // This must come after renderIconHeaderAndDescription, because that call resets the tint
        // to null.
        ImageViewCompat.setImageTintList(
            binding.endedIconImage,
            ColorStateList.valueOf(
                ContextCompat.getColor(context, R.color.hs_beacon_chat_tick_success_color)
            )
        )
        if (showViewConversationButton) {
            binding.endedSecondaryButton.run {
                text = stringResolver.viewConversationLabel()
                setVisible()
                setClickListener { viewConversationClick() }
            }
        } else {
            binding.endedSecondaryButton.setGone()
        }
        binding.endedReturnHomeButton.setClickListener { returnHomeClick() }
        setVisible()
    }

    fun renderConversationSentSuccessfully(
        showPreviousMessageButton: Boolean,
        returnHomeClick: () -> Unit,
        showPreviousMessagesClick: () -> Unit
    ) {
        // Joins three resolved strings with single spaces, so "A", "B" and "C" become "A B C". The
        // last part is the same label the secondary button uses below.
        val description = "${stringResolver.conversationSentMessage()} " +
                "${stringResolver.conversationSentSecondary()} " +
                stringResolver.showPreviousMessagesLabel()
        renderIconHeaderAndDescription(
            R.drawable.hs_beacon_chat_ic_tick,
            stringResolver.conversationSentTitle(),
            description
        )
        ImageViewCompat.setImageTintList(
            binding.endedIconImage,
            ColorStateList.valueOf(
                ContextCompat.getColor(context, R.color.hs_beacon_chat_tick_success_color)
            )
        )
        binding.endedReturnHomeButton.setClickListener { returnHomeClick() }

        // Unlike the other render methods, this one ends without its own setVisible call and
        // relies on the one inside renderIconHeaderAndDescription.
        if (showPreviousMessageButton) {
            binding.endedSecondaryButton.run {
                text = stringResolver.showPreviousMessagesLabel()
                setClickListener { showPreviousMessagesClick() }
                setVisible()
            }
        } else {
            binding.endedSecondaryButton.setGone()
        }
    }
}
