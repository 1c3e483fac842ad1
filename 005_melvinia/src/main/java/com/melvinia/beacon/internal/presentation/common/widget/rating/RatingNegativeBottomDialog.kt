/*
 * Shows a bottom sheet with a search card and a talk card after a negative rating. The constructor
 * sets the layout as the content view. onCreate then fills in text from BeaconStrings and tints
 * the icons with PageState, both resolved from Koin. show attaches the card clicks and the dismiss
 * callback, then displays the sheet. Clicking either card runs that card's callback and then
 * dismisses the sheet, which fires the dismiss callback too.
 */
package com.melvinia.beacon.internal.presentation.common.widget.rating

import android.content.Context
import android.os.Bundle
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.melvinia.beacon.di.koin.KoinComponentHolder
import com.melvinia.beacon.internal.presentation.common.PageState
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.presentation.extensions.views.applyBeaconColor
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_view_rating_bar_negative.*

internal class RatingNegativeBottomDialog(
    context: Context
) : BottomSheetDialog(context, R.style.hs_beacon_BottomSheetDialog), KoinComponentHolder {

    // Resolved lazily from the Koin container
    private val stringResolver: BeaconStrings by lazy(LazyThreadSafetyMode.NONE) { getKoin().get<BeaconStrings>() }
    // Only applyColors reads this, so it is not resolved from Koin until onCreate runs.
    private val colors: PageState by lazy(LazyThreadSafetyMode.NONE) { getKoin().get<PageState>() }

    init {
        // The synthetic view properties used below find their views only because this layout is
        // the content view.
        setContentView(View.inflate(context, R.layout.hs_beacon_view_rating_bar_negative, null))
    }

    private fun applyColors() {
        escalationSearchIcon.applyBeaconColor(colors, true)
        escalationTalkIcon.applyBeaconColor(colors, true)
    }

    private fun applyStrings() {
        escalationTitle.text = stringResolver.escalationTitle()
        escalationCardSearchTitle.text = stringResolver.searchCardTitle()
        escalationCardSearchMessage.text = stringResolver.searchCardMessage()
        escalationCardTalkTitle.text = stringResolver.talkCardTitle()
        escalationCardTalkMessage.text = stringResolver.talkCardMessage()
        hs_beacon_feedbackText.text = stringResolver.feedbackText()
    }

    // The callback runs before dismiss, so the onCancelListener passed to show also fires after a
    // card click, not only on cancel.
    private fun onSectionClicked(
        view: View,
        callback: ((contextualView: View) -> Unit)?
    ) {
        callback?.invoke(view)
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyStrings()
        applyColors()
    }

    fun show(
        onSearchClick: (contextualView: View) -> Unit,
        onTalkClick: (contextualView: View) -> Unit,
        onCancelListener: (() -> Unit)? = null
    ) {
        // Each call to show replaces the listener set by an earlier call.
        setOnDismissListener { onCancelListener?.invoke() }
        // A cancel also dismisses, so the dismiss listener alone reports it.
        setOnCancelListener(null)
        escalationCardSearch.setOnClickListener { onSectionClicked(it, onSearchClick) }
        escalationCardTalk.setOnClickListener { onSectionClicked(it, onTalkClick) }
        // The first time the sheet is displayed, this triggers onCreate, which applies the strings
        // and colours.
        show()
    }
}
