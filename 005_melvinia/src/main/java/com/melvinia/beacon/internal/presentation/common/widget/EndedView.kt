/*
 * Shows the end-of-conversation screen: an icon, a heading, an optional description, a return-home
 * button and a secondary button. Each public render method picks an icon and strings from the
 * injected BeaconStrings and passes them to renderIconHeaderAndDescription. It then sets the icon
 * tint, whether the secondary button shows, and the click handlers. The return-home button's text
 * and color are applied once in onFinishInflate. A render method may run more than once on the
 * same instance, so each one sets the secondary button's visibility again.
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
import com.melvinia.beacon.di.koin.KoinComponentHolder
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.presentation.common.PageState
import com.melvinia.beacon.internal.presentation.extensions.views.applyBeaconColor
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.show
import com.melvinia.beacon.internal.presentation.extensions.views.throttledClick
import com.melvinia.beacon.ui.R
import org.koin.core.inject

internal class EndedView : RelativeLayout, KoinComponentHolder {

    /**
     * Both dependencies are injected lazily through Koin, so they are resolved on first use, in
     * onFinishInflate or in a render call.
     */
    private val stringResolver: BeaconStrings by inject()
    /**
     * PageState is used here only as the color source passed to applyBeaconColor.
     */
    private val colors: PageState by inject()

    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0,
        defStyleRes: Int = 0
    ) : super(context, attrs, defStyle, defStyleRes) {
        // Inflates the layout with this view as root, so every findViewById below finds its child
        // in this view.
        inflate(context, R.layout.hs_beacon_view_ended, this)
    }

    /**
     * Only the return-home button text is fixed here; the secondary button gets its text in the
     * render methods that show it.
     */
    private fun applyStrings() {
        findViewById<Button>(R.id.endedReturnHomeButton).apply {
            text = stringResolver.getChatEndCalloutLinkText()
        }
    }

    private fun applyColors() {
        findViewById<Button>(R.id.endedReturnHomeButton).apply {
            applyBeaconColor(colors)
        }
    }

    private fun renderIconHeaderAndDescription(
        @DrawableRes iconId: Int,
        header: String,
        description: String
    ) {
        show()
        // Clears any tint left by an earlier success render, so the sad emoji icon is not drawn in
        // the success color when the view is reused; the success paths reapply the tint after this
        // helper returns.
        ImageViewCompat.setImageTintList(findViewById(R.id.endedIcon), null)
        findViewById<ImageView>(R.id.endedIcon).setImageDrawable(ContextCompat.getDrawable(context, iconId))
        findViewById<TextView>(R.id.endedHeaderText).text = header
        // An empty description hides the text view instead of leaving a blank gap. For example,
        // renderChatEndedSuccessfully with showEmailTranscriptMessage false passes "", so only the
        // heading shows.
        if (description.isEmpty()) {
            findViewById<TextView>(R.id.endedDescriptionText).hide()
        } else {
            findViewById<TextView>(R.id.endedDescriptionText).apply {
                text = description
                show()
            }
        }
    }

    /**
     * Colors and strings are applied here, after the constructor has inflated the children. That
     * means they are set when this view is itself inflated from a layout file.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        applyColors()
        applyStrings()
    }

    /**
     * Ends the chat with the sad icon and the waiting-customer message; only the return-home
     * action is offered.
     */
    fun renderAgentNotAssignedUserLeft(returnHomeClick: () -> Unit) {

        renderIconHeaderAndDescription(
            R.drawable.hs_beacon_ic_emoji_sad,
            stringResolver.getChatEndUnassignedCalloutHeadingText(),
            stringResolver.getChatEndWaitingCustomerMessage()
        )

        (findViewById<Button>(R.id.endedSecondaryButton)).hide()

        (findViewById<Button>(R.id.endedReturnHomeButton)).throttledClick {
            returnHomeClick()
        }

        show()

    }

    /**
     * Same layout as the method above, but with the unassigned-callout message as the description.
     */
    fun renderChatWasNotAssigned(returnHomeClick: () -> Unit) {

        renderIconHeaderAndDescription(
            R.drawable.hs_beacon_ic_emoji_sad,
            stringResolver.getChatEndUnassignedCalloutHeadingText(),
            stringResolver.getChatEndUnassignedCalloutMessageText()
        )

        (findViewById<Button>(R.id.endedSecondaryButton)).hide()

        (findViewById<Button>(R.id.endedReturnHomeButton)).throttledClick {
            returnHomeClick()
        }

        show()

    }

    fun renderChatEndedSuccessfully(
        showEmailTranscriptMessage: Boolean,
        showViewConversationButton: Boolean,
        returnHomeClick: () -> Unit,
        viewConversationClick: () -> Unit
    ) {

        // The transcript message is shown only when asked for; otherwise the empty string makes
        // the helper hide the description.
        val description = if (showEmailTranscriptMessage) {
            stringResolver.getChatEndCalloutMessageText()
        } else {
            ""
        }

        renderIconHeaderAndDescription(
            R.drawable.hs_beacon_chat_ic_tick,
            stringResolver.getChatEndCalloutHeadingText(),
            description
        )

        // The tint must come after renderIconHeaderAndDescription, because that helper clears it.
        ImageViewCompat.setImageTintList(
            findViewById(R.id.endedIcon),
            ColorStateList.valueOf(
                ContextCompat.getColor(
                    context,
                    R.color.hs_beacon_chat_tick_success_color
                )
            )
        )

        // The secondary button gets its text and handler only when it is shown; otherwise it is
        // hidden, so a handler from an earlier render cannot be reached.
        if (showViewConversationButton) {
            findViewById<Button>(R.id.endedSecondaryButton).apply {
                text = stringResolver.getChatViewConversation()
                show()
                throttledClick {
                    viewConversationClick()
                }
            }
        } else {
            findViewById<Button>(R.id.endedSecondaryButton).hide()
        }

        (findViewById<Button>(R.id.endedReturnHomeButton)).throttledClick {
            returnHomeClick()
        }

        show()
    }

    fun renderConversationSentSuccessfully(
        showPreviousMessageButton: Boolean,
        returnHomeClick: () -> Unit,
        showPreviousMessagesClick: () -> Unit
    ) {
        // Joins three strings with single spaces. For example, "Sent." + "See" + "previous" gives
        // "Sent. See previous".
        val description = "${stringResolver.getMessageConfirmationText()} " +
                "${stringResolver.getViewAndUpdateMessageText()} ${stringResolver.previousMessagesText}"

        renderIconHeaderAndDescription(
            R.drawable.hs_beacon_chat_ic_tick,
            stringResolver.getWeAreOnItText(),
            description
        )

        // Reapplies the success tint that the helper cleared.
        ImageViewCompat.setImageTintList(
            findViewById(R.id.endedIcon),
            ColorStateList.valueOf(
                ContextCompat.getColor(
                    context,
                    R.color.hs_beacon_chat_tick_success_color
                )
            )
        )

        (findViewById<Button>(R.id.endedReturnHomeButton)).throttledClick {
            returnHomeClick()
        }

        // The secondary button reuses previousMessagesText, the same string that ends the
        // description.
        if (showPreviousMessageButton) {
            findViewById<Button>(R.id.endedSecondaryButton).apply {
                text = stringResolver.previousMessagesText
                throttledClick {
                    showPreviousMessagesClick()
                }
                show()
            }
        } else {
            findViewById<Button>(R.id.endedSecondaryButton).hide()
        }

    }
}
