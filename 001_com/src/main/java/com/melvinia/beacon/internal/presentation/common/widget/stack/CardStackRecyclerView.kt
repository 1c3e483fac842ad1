/*
 * Sets up a RecyclerView as a card stack. The init block installs the stack layout manager and
 * item animator, then reads an indicator drawable and an optional card view id from the styled
 * attributes. An indicator decoration is added only when a drawable is given.
 */
package com.melvinia.beacon.internal.presentation.common.widget.stack

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.ui.R

@SuppressLint("CustomViewStyleable")
internal class CardStackRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    /**
     * Kept so that a later call removes the previous decoration before adding a new one, which
     * leaves at most one installed.
     */
    private var itemDecoration: CardStackIndicatorItemDecoration? = null

    init {
        layoutManager = CardStackLayoutManager()
        itemAnimator = CardStackItemAnimator()

        val array = context.obtainStyledAttributes(
            attrs,
            R.styleable.hs_beacon_CardStackView,
            defStyleAttr,
            0
        )
        val stackIndicator =
            array.getDrawable(R.styleable.hs_beacon_CardStackView_hs_beacon_stackIndicator)
        // A value of 0 means the attribute was absent. It is then passed on as null, so the
        // decoration leaves card elevations alone and insets the indicator by nothing
        // horizontally.
        val cardViewId =
            array.getResourceId(R.styleable.hs_beacon_CardStackView_hs_beacon_cardViewId, CARD_VIEW_ID_NOT_SET)

        if (stackIndicator != null) {
            addStackIndicatorDecoration(
                stackIndicator,
                if (cardViewId != CARD_VIEW_ID_NOT_SET) cardViewId else null
            )
        }

        // Recycled only after both values are read, since the typed array must not be used once
        // released.
        array.recycle()
    }

    private fun addStackIndicatorDecoration(
        stackIndicator: Drawable,
        @IdRes cardViewId: Int? = null
    ) {
        itemDecoration?.let { removeItemDecoration(it) }
        val decoration = CardStackIndicatorItemDecoration(
            divider = stackIndicator,
            cardViewId = cardViewId
        )
        addItemDecoration(decoration)
        itemDecoration = decoration
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        super.setAdapter(adapter)
    }

    private companion object {
        const val CARD_VIEW_ID_NOT_SET = 0
    }
}
