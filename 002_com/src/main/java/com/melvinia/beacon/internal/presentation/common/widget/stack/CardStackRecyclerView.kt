/*
 * A RecyclerView preset for card stacks: construction installs CardStackLayoutManager and
 * CardStackItemAnimator, then reads the hs_beacon_CardStackView attributes. A stack indicator
 * drawable, with an optional card view id, becomes a CardStackIndicatorItemDecoration; with no
 * drawable, no decoration is added.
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

    private companion object {
        const val CARD_VIEW_ID_NOT_SET = 0
    }

    private var itemDecoration: CardStackIndicatorItemDecoration? = null

    init {
        layoutManager = CardStackLayoutManager()
        itemAnimator = CardStackItemAnimator()

        val typedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.hs_beacon_CardStackView,
            defStyleAttr,
            0
        )

        val stackIndicator = typedArray.getDrawable(
            R.styleable.hs_beacon_CardStackView_hs_beacon_stackIndicator
        )

        // A missing attribute yields 0, which is not a valid resource id and is turned into null,
        // so the decoration skips all CardView handling.
        val cardViewId = typedArray.getResourceId(
            R.styleable.hs_beacon_CardStackView_hs_beacon_cardViewId,
            CARD_VIEW_ID_NOT_SET
        ).takeIf { it != CARD_VIEW_ID_NOT_SET }

        if (stackIndicator != null) {
            addStackIndicatorDecoration(stackIndicator, cardViewId)
        }

        // The TypedArray is recycled only after both values are read, and it must not be used
        // afterwards.
        typedArray.recycle()
    }

    private fun addStackIndicatorDecoration(
        stackIndicator: Drawable,
        @IdRes cardViewId: Int?
    ) {
        // Any earlier decoration is removed, so at most one indicator is attached.
        itemDecoration?.let { removeItemDecoration(it) }
        itemDecoration = CardStackIndicatorItemDecoration(stackIndicator, cardViewId).also {
            addItemDecoration(it)
        }
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        super.setAdapter(adapter)
    }
}
