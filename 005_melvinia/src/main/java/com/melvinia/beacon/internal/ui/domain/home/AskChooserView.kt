/*
 * Shows a chooser that offers email, chat and previous-message options, with text and colours
 * taken from shared settings. The view inflates its own layout into itself in onFinishInflate and
 * then binds text and colours. StringResolver and BeaconColours come lazily from the Koin root
 * scope, so they are fetched on first use rather than at construction. The host must let inflation
 * finish before it calls setClickListeners or renderChooser, because both look up child views that
 * exist only after that.
 */
package com.melvinia.beacon.internal.ui.domain.home

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.graphics.ColorUtils
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.StringResolver
import com.melvinia.beacon.internal.ui.common.widget.AgentsHeaderView
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColour
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.internal.ui.extensions.applyBeaconTextColour
import com.melvinia.beacon.internal.ui.extensions.applyReducedAlphaBeaconTextColour
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.ui.R
import beacon.internal.core.di.koin.component.BeaconKoinComponent

internal class AskChooserView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), BeaconKoinComponent {

    private val rootScope = getKoin().rootScope

    // Lazy, so the Koin lookup happens on the first bind after inflation, not in the constructor.
    private val stringResolverLazy = lazy { rootScope.get<StringResolver>() }
    private val stringResolver: StringResolver by stringResolverLazy
    private val coloursLazy = lazy { rootScope.get<BeaconColours>() }
    private val colours: BeaconColours by coloursLazy

    // Alpha applied to the background tint of the chooser icons
    private val tintAlpha = 128

    // Runs both at inflation and on every renderChooser call, so later changes to strings or
    // colours reach the views when the chooser is rendered again.
    private fun updateViews() {
        bindText()
        applyColours()
    }

    private fun applyColours() {
        applyImageTint(findViewById<ImageView>(R.id.homeAskChooseEmailImage), colours)
        applyImageTint(findViewById<ImageView>(R.id.homeAskChooseChatImage), colours)
        findViewById<View>(R.id.homeAskToolBarExtension).applyBeaconColour(colours)
        findViewById<View>(R.id.homeAskToolBarExtensionBehindMessage)
            .applyBeaconColour(colours)
        findViewById<TextView>(R.id.homeAskTitle).applyBeaconTextColour(colours)
        findViewById<TextView>(R.id.homeAskSubTitle).applyReducedAlphaBeaconTextColour(colours)
    }

    // The icon colour uses the class field, while the background tint uses the parameter; every
    // caller passes the same object. For example, tintAlpha 128 turns a primary colour of
    // 0xFF2196F3 into 0x802196F3, a background at about half opacity behind the icon.
    private fun applyImageTint(view: ImageView, colours: BeaconColours) {
        view.applyBeaconColor(this.colours)
        view.backgroundTintList =
            ColorStateList.valueOf(ColorUtils.setAlphaComponent(colours.primaryColour(), tintAlpha))
    }

    private fun bindText() {
        findViewById<TextView>(R.id.homeAskTitle).text = stringResolver.askTitle()
        findViewById<TextView>(R.id.homeAskSubTitle).text = stringResolver.askSubTitle()

        findViewById<Button>(R.id.homeAskPreviousMessagesButton).text =
            stringResolver.previousMessages()

        findViewById<TextView>(R.id.homeAskChooseChatTitle).text =
            stringResolver.chooseChatTitle()
        findViewById<TextView>(R.id.homeAskChooseChatDescription).text =
            stringResolver.chooseChatDescription()

        // Reuses the chat title as the image's accessibility label, so screen readers announce the
        // option by name.
        findViewById<ImageView>(R.id.homeAskChooseChatImage).contentDescription =
            stringResolver.chooseChatTitle()

        findViewById<TextView>(R.id.homeAskChooseEmailTitle).text =
            stringResolver.chooseEmailTitle()
        findViewById<TextView>(R.id.homeAskChooseEmailDescription).text =
            stringResolver.chooseEmailDescription()
        findViewById<ImageView>(R.id.homeAskChooseEmailImage).contentDescription =
            stringResolver.chooseEmailTitle()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Passing this as the root attaches the layout's children directly to this view, which is
        // where findViewById later finds them.
        inflate(context, R.layout.hs_beacon_view_ask_chooser, this)
        updateViews()
    }

    // Each callback is tied to one fixed view. Calling this again replaces the earlier listeners.
    fun setClickListeners(
        messageOnClick: () -> Unit,
        chatOnClick: () -> Unit,
        previousMessageOnClick: () -> Unit
    ) {
        findViewById<Button>(R.id.homeAskPreviousMessagesButton)
            .setOnClickListener { previousMessageOnClick() }

        findViewById<LinearLayout>(R.id.homeAskChatChooseChat)
            .setOnClickListener { chatOnClick() }

        findViewById<LinearLayout>(R.id.homeAskChooseEmail)
            .setOnClickListener { messageOnClick() }
    }

    fun renderChooser(
        showChat: Boolean,
        showPreviousMessages: Boolean,
        agents: List<BeaconAgent>
    ) {
        updateViews()
        // The email option is always shown, while chat and previous messages depend on the
        // caller's flags.
        findViewById<CardView>(R.id.homeAskChooseEmailContainer).show(true)
        findViewById<CardView>(R.id.homeAskChatChooseChatContainer).show(showChat)
        findViewById<Button>(R.id.homeAskPreviousMessagesButton).show(showPreviousMessages)
        findViewById<AgentsHeaderView>(R.id.homeAskAgents).renderAgentsOrHide(agents)
    }
}
