/*
 * Shows the end-of-chat screen in one of three states: a sad emoji with one of two descriptions,
 * or a tinted tick with an optional survey description. The init block inflates the layout,
 * colours both buttons and sets their labels once. Each public method then goes through showState,
 * which makes the view visible, clears the icon tint and fills the icon, header and description.
 * After that, each method shows or hides the view-conversation button and sets the click callbacks
 * again.
 */
package com.melvinia.beacon.internal.chat.common.widget

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.RelativeLayout
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.melvinia.beacon.core.di.koin.BeaconKoinComponent
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.BeaconStringResolver
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.invisible
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_chat_view_chat_ended.view.*
import org.koin.core.inject

internal class EndChatView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : RelativeLayout(context, attrs, defStyle, defStyleRes), BeaconKoinComponent {

    private val stringResolver by inject<BeaconStringResolver>()
    private val colours by inject<BeaconColours>()

    /**
     * Inflation must come first, because the synthetic child references used by the next two calls
     * only resolve once the layout's children exist.
     */
    init {
        inflate(context, R.layout.hs_beacon_chat_view_chat_ended, this)
        applyButtonColours()
        bindLabels()
    }

    private fun bindLabels() {
        chatEndedReturnHomeButton.text = stringResolver.returnHomeButtonLabel()
        chatEndedViewConversationButton.text = stringResolver.viewConversationButtonLabel()
        // This runs after applyButtonColours in init, so this text colour is set last on the
        // view-conversation button.
        chatEndedViewConversationButton.setTextColor(colours.primaryColor())
    }

    private fun applyButtonColours() {
        chatEndedViewConversationButton.applyBeaconColor(colours)
        chatEndedReturnHomeButton.applyBeaconColor(colours)
    }

    /**
     * Clearing the tint to null stops a tick tint left by an earlier showChatEnded from colouring
     * the sad emoji. Only showChatEnded sets a tint again, after this call.
     */
    private fun showState(@DrawableRes icon: Int, header: String, description: String) {
        this.show()

        ImageViewCompat.setImageTintList(chatEndedIcon, null)
        chatEndedIcon.setImageDrawable(ContextCompat.getDrawable(context, icon))
        chatEndedHeaderText.text = header
        // An empty description, such as showChatEnded with showSurvey false, never overwrites the
        // old text. It only makes the text view invisible, which a later non-empty description
        // reverses.
        if (description.isEmpty()) {
            chatEndedDescriptionText.invisible()
        } else {
            chatEndedDescriptionText.text = description
            chatEndedDescriptionText.show()
        }
    }

    fun showReturnHome(returnHomeClick: () -> Unit) {
        showState(
            R.drawable.hs_beacon_ic_emoji_sad,
            stringResolver.chatEndedSadTitle(),
            stringResolver.chatEndedSadDescription()
        )
        // This hides the view-conversation button, but a listener set by an earlier showChatEnded
        // stays attached to it.
        chatEndedViewConversationButton.hide()
        chatEndedReturnHomeButton.setOnClickListener { returnHomeClick() }
    }

    fun showReturnHomeAlternate(returnHomeClick: () -> Unit) {
        showState(
            R.drawable.hs_beacon_ic_emoji_sad,
            stringResolver.chatEndedSadTitle(),
            stringResolver.chatEndedSadAlternateDescription()
        )
        chatEndedViewConversationButton.hide()
        chatEndedReturnHomeButton.setOnClickListener { returnHomeClick() }
    }

    fun showChatEnded(
        showSurvey: Boolean,
        returnHomeClick: () -> Unit,
        viewConversationClick: () -> Unit
    ) {
        // For example, showSurvey = false gives "", so showState makes the description text
        // invisible.
        val description = if (showSurvey) stringResolver.chatEndedDescription() else ""

        showState(
            icon = R.drawable.hs_beacon_chat_ic_tick,
            header = stringResolver.chatEndedTitle(),
            description = description
        )

        // This must come after showState, because showState resets the icon tint to null.
        ImageViewCompat.setImageTintList(
            chatEndedIcon,
            ColorStateList.valueOf(
                ContextCompat.getColor(
                    context,
                    R.color.hs_beacon_chat_tick_success_color
                )
            )
        )

        chatEndedViewConversationButton.show()
        // The listeners are replaced on every call, so only the callbacks from the latest call
        // fire.
        chatEndedReturnHomeButton.setOnClickListener { returnHomeClick() }
        chatEndedViewConversationButton.setOnClickListener { viewConversationClick() }
    }
}
