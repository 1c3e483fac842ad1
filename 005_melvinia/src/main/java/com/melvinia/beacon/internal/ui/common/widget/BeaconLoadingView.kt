/*
 * Shows a progress indicator. When inflated from XML, it inflates its own loading layout into
 * itself and tints the progress bar with the injected colours, but skips the tint in the layout
 * editor.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.melvinia.beacon.di.koin.KoinComponentHolder
import com.melvinia.beacon.internal.presentation.common.PageState
import com.melvinia.beacon.internal.presentation.extensions.views.applyBeaconColor
import com.melvinia.beacon.ui.R
import org.koin.core.inject

internal class BeaconLoadingView : LinearLayout, KoinComponentHolder {

    /**
     * Koin resolves this lazily, so the lookup happens only when the tint is applied outside edit
     * mode.
     */
    private val colours: PageState by inject()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The child layout is added here rather than in a constructor, so a view built only in
        // code has no progress bar.
        View.inflate(context, R.layout.hs_beacon_view_loading, this)

        val progressBar = findViewById<ProgressBar>(R.id.beacon_data_loading_view)

        if (!isInEditMode) {
            progressBar.applyBeaconColor(colours)
        }
    }
}
