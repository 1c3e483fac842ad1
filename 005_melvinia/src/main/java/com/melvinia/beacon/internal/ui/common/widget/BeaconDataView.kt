/*
 * A FrameLayout that inflates its own child layout and switches between a list, a loading spinner
 * and a message view for error or empty states. The three child views are looked up in
 * onFinishInflate, so every other method depends on inflation having finished first. bindAdapter
 * attaches an adapter and switches to the list. The list's overscroll glow takes its colour from
 * the injected PageState.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.EdgeEffect
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.di.koin.KoinComponentHolder
import com.melvinia.beacon.internal.presentation.common.PageState
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.show
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.ui.R
import org.koin.core.inject
import timber.log.Timber

internal class BeaconDataView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), KoinComponentHolder {

    /**
     * Injected lazily through Koin and read only when the RecyclerView asks for an edge effect.
     */
    private val beaconColours: PageState by inject()

    /**
     * Assigned in onFinishInflate; reading any of these three views before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var messageView: BeaconErrorView
    lateinit var recyclerView: RecyclerView
    lateinit var loadingView: ProgressBar

    /**
     * Gives each item half the margin above and below, so neighbours end up a full margin apart,
     * and gives the first and last items a full margin at the outer edges. For example, 8dp at
     * density 2 gives a 16px margin: 8px on each side of an item, with 16px at the top and bottom
     * of the list.
     */
    class ListPaddingDecoration(context: Context):RecyclerView.ItemDecoration() {
        val margin_in_dp = 8f
        val margin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            margin_in_dp,
            context.resources.displayMetrics
        ).toInt()

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            // A view without an adapter position gets no offsets.
            if (position == RecyclerView.NO_POSITION) {
                return
            }

            outRect.top = margin / 2
            outRect.bottom = margin / 2

            if (position == 0) {
                outRect.top = margin
            }

            if (parent.adapter != null) {
                // With a single item, both the first-item and last-item cases apply, giving it a
                // full margin on both sides.
                if (position == parent.adapter!!.itemCount - 1) {
                    outRect.bottom = margin
                }
            }
        }
    }

    private fun setupRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.addItemDecoration(ListPaddingDecoration(context))

        // A separate glow is created for each edge direction, and each one is tinted with the
        // primary colour.
        recyclerView.edgeEffectFactory = object : RecyclerView.EdgeEffectFactory() {
            override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect {
                val edgeEffect = EdgeEffect(view.context)
                edgeEffect.color = beaconColours.primaryColor
                return edgeEffect
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        inflate(context, R.layout.hs_beacon_view_data_view, this)

        messageView = findViewById(R.id.beacon_data_message_view)
        recyclerView = findViewById(R.id.beacon_data_recycler_view)
        loadingView = findViewById(R.id.beacon_data_loading_view)

        // Must come after the lookups, because it configures recyclerView.
        setupRecyclerView()
    }

    fun <VH : RecyclerView.ViewHolder> bindAdapter(adapter: RecyclerView.Adapter<VH>) {
        recyclerView.adapter = adapter
        showList()
    }

    fun showList() {
        this.show()
        loadingView.hide()
        messageView.hide()
        recyclerView.show()
    }

    fun showLoading() {
        this.show()
        loadingView.show()
        messageView.hide()
        recyclerView.hide()
    }

    fun showError(errorState: ViewState.ViewStateError, onRetry: (() -> Unit)?) {
        this.show()
        loadingView.hide()
        recyclerView.hide()
        messageView.showError(errorState.exception, onRetry)

        if (Beacon.logsEnabled()) {
            Timber.w(errorState.exception, "Beacon errorState: ${errorState.exception.message}")
        }
    }

    fun showEmpty(title: String, description: String) {
        messageView.showEmpty(title, description)
        loadingView.hide()
        recyclerView.hide()
    }

    fun canScroll(): Boolean {
        // A direction of -1 checks upward scrolling, so this is true whenever the list is not at
        // its top.
        return ViewCompat.canScrollVertically(recyclerView, -1)
    }
}
