/*
 * Shows the end state of a chat or message flow on one reusable screen: an icon, a header, an
 * optional description, a return-home button and an optional secondary button. Each public render
 * method picks an icon and strings from the injected string provider and passes them to a shared
 * helper that fills the icon and text views. It then sets up the secondary button and attaches the
 * click callbacks it was given. The same child views are reused across renders, so each render
 * resets state an earlier one may have left, such as icon tint and secondary-button visibility.
 * The button color and the return-home label are set only once, after inflation.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat

import com.melvinia.beacon.di.koin.KoinAccess
import com.melvinia.beacon.internal.presentation.common.BeaconStringProvider
import com.melvinia.beacon.internal.presentation.common.ColorPalette
import com.melvinia.beacon.internal.presentation.extensions.view.colorize
import com.melvinia.beacon.internal.presentation.extensions.view.gone
import com.melvinia.beacon.internal.presentation.extensions.view.hide
import com.melvinia.beacon.internal.presentation.extensions.view.onClickDebounced
import com.melvinia.beacon.internal.presentation.extensions.view.show
import com.melvinia.beacon.ui.R

import org.koin.core.inject

/**
 * Screen shown when a chat or conversation has ended, with an icon, a header,
 * an optional description and buttons to return home or continue.
 */
@Suppress("NestedBlockDepth")
internal class EndedView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : RelativeLayout(context, attrs, defStyle, defStyleRes), KoinAccess {

    /**
     * Injected through Koin; every heading, message and button label used below comes from here.
     */
    private val stringResolver: BeaconStringProvider by inject()
    private val colors: ColorPalette by inject()

    init {
        // Inflates the layout into this RelativeLayout, so the findViewById lookups below resolve
        // the icon, texts and buttons inside this view.
        inflate(context, R.layout.hs_beacon_view_ended, this)
    }

    /**
     * The color and the return-home label are the same for every outcome, so they are set here
     * once and not in each render method.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        applyColors()
        applyStrings()
    }

    private fun applyStrings() {
        findViewById<Button>(R.id.endedReturnHomeButton).text =
            stringResolver.endCalloutLink()
    }

    private fun applyColors() {
        val returnHomeBtn = findViewById<Button>(R.id.endedReturnHomeButton)
        returnHomeBtn.colorize(colors)
    }

    /**
     * Shared by all four render methods; an empty description hides the description view rather
     * than leaving a blank line.
     */
    private fun renderIconHeaderAndDescription(@DrawableRes iconId: Int, header: String, description: String) {
        show()

        // Clears any tint left by an earlier success render so the sad emoji keeps its own colors;
        // the success renders tint again after calling this helper.
        ImageViewCompat.setImageTintList(findViewById(R.id.endedIcon), null)
        findViewById<ImageView>(R.id.endedIcon).setImageDrawable(ContextCompat.getDrawable(context, iconId))

        findViewById<TextView>(R.id.endedHeaderText).text = header
        if (description.isEmpty()) {
            findViewById<TextView>(R.id.endedDescriptionText).hide()
        } else {
            findViewById<TextView>(R.id.endedDescriptionText).text = description
            findViewById<TextView>(R.id.endedDescriptionText).show()
        }
    }

    /**
     * Sad icon, unassigned heading and the waiting message, with no secondary button.
     */
    fun renderAgentNotAssignedUserLeft(returnHomeClick: () -> Unit) {
        renderIconHeaderAndDescription(
            R.drawable.hs_beacon_ic_emoji_sad,
            stringResolver.unassignedCalloutHeading(),
            stringResolver.chatEndWaitingMessage()
        )

        // Hidden explicitly because an earlier render on this same view may have shown it.
        findViewById<Button>(R.id.endedSecondaryButton).gone()

        findViewById<Button>(R.id.endedReturnHomeButton).onClickDebounced {
            returnHomeClick.invoke()
        }

        show()
    }

    /**
     * Same screen as the method above, but the unassigned message is the description.
     */
    fun renderChatWasNotAssigned(returnHomeClick: () -> Unit) {
        renderIconHeaderAndDescription(
            R.drawable.hs_beacon_ic_emoji_sad,
            stringResolver.unassignedCalloutHeading(),
            stringResolver.unassignedCalloutMessage()
        )
        findViewById<Button>(R.id.endedSecondaryButton).gone()

        findViewById<Button>(R.id.endedReturnHomeButton).onClickDebounced {
            returnHomeClick.invoke()
        }

        show()
    }

    fun renderChatEndedSuccessfully(
        showEmailTranscriptMessage: Boolean,
        showViewConversationButton: Boolean,
        returnHomeClick: () -> Unit,
        viewConversationClick: () -> Unit
    ) {
        // An empty string makes the helper hide the description, so passing
        // showEmailTranscriptMessage as false gives a screen with only the header.
        val messageText = if (showEmailTranscriptMessage) {
            stringResolver.endCalloutMessage()
        } else {
            ""
        }
        renderIconHeaderAndDescription(R.drawable.hs_beacon_chat_ic_tick, stringResolver.endCalloutHeading(), messageText)
        // Must come after the helper call, which resets the tint to null.
        ImageViewCompat.setImageTintList(
            findViewById<ImageView>(R.id.endedIcon),
            ColorStateList.valueOf(ContextCompat.getColor(context, R.color.hs_beacon_chat_tick_success_color))
        )

        when {
            // When shown, the secondary button gets the view-conversation label and callback;
            // otherwise it is removed so a label from an earlier render cannot linger.
            showViewConversationButton -> {
                findViewById<Button>(R.id.endedSecondaryButton).run {
                    text = stringResolver.viewConversationText()
                    show()
                    onClickDebounced {
                        viewConversationClick.invoke()
                    }
                }
            }
            else -> {
                findViewById<Button>(R.id.endedSecondaryButton).gone()
            }
        }

        findViewById<Button>(R.id.endedReturnHomeButton).onClickDebounced {
            returnHomeClick.invoke()
        }

        show()
    }

    /**
     * Unlike the other renders this does not call show at the end and relies on the call made
     * inside the helper.
     */
    fun renderConversationSentSuccessfully(
        showPreviousMessageButton: Boolean,
        returnHomeClick: () -> Unit,
        showPreviousMessagesClick: () -> Unit
    ) {
        // Joined with single spaces, so parts "A", "B" and "C" give "A B C".
        val description = stringResolver.emailReplyConfirmationText() + " " +
            stringResolver.viewAndUpdateText() + " " +
            stringResolver.previousMessagesText()

        renderIconHeaderAndDescription(R.drawable.hs_beacon_chat_ic_tick, stringResolver.weAreOnItText(), description)
        ImageViewCompat.setImageTintList(
            findViewById<ImageView>(R.id.endedIcon),
            ColorStateList.valueOf(ContextCompat.getColor(context, R.color.hs_beacon_chat_tick_success_color))
        )

        findViewById<Button>(R.id.endedReturnHomeButton).onClickDebounced {
            returnHomeClick.invoke()
        }

        // The secondary button uses the same previous-messages text that ends the description.
        if (showPreviousMessageButton) {
            findViewById<Button>(R.id.endedSecondaryButton).run {
                text = stringResolver.previousMessagesText()
                onClickDebounced {
                    showPreviousMessagesClick.invoke()
                }
                show()
            }
        } else {
            findViewById<Button>(R.id.endedSecondaryButton).gone()
        }
    }
}
