/*
 * Shows a message panel with an image, title, description and optional retry button for empty and
 * error states. The layout is inflated into the view in onFinishInflate. After that the lazily
 * found children can be used, the image from the XML attribute and any stored texts are applied,
 * and the retry button gets the injected colours. Callers then switch state with setCustom,
 * setEmpty or setError, which rewrite the children directly; setEmpty and setError also make the
 * whole view visible.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.melvinia.beacon.core.base.di.BeaconKoinComponent
import com.melvinia.beacon.core.base.errors.BeaconErrors
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.BeaconStringResolver
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.internal.ui.extensions.applyBeaconTextColour
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R
import org.koin.core.inject

internal class BeaconMessageView : LinearLayout, BeaconKoinComponent {

    /**
     * Each child lookup runs once on first access and is cached, so it must not happen before
     * onFinishInflate has inflated the layout into this view.
     */
    private val imageIV: ImageView by lazy { findViewById<ImageView>(R.id.beacon_message_image) }
    private val titleTV: TextView by lazy { findViewById<TextView>(R.id.beacon_message_title) }
    private val descriptionTV: TextView by lazy {
        findViewById<TextView>(R.id.beacon_message_description)
    }
    private val retryButton: Button by lazy {
        findViewById<Button>(R.id.beacon_message_retry_button)
    }

    /**
     * These pending values are applied in onFinishInflate; the image defaults to the error
     * drawable, and empty texts leave the layout's own text in place.
     */
    private var imageResource: Int = R.drawable.hs_beacon_ic_error
    private var titleText: String = ""
    private var descriptionText: String = ""

    private val stringResolver: BeaconStringResolver by inject()
    private val colours: BeaconColours by inject()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        // Only this three-argument constructor reads the styled attribute; if it is absent,
        // getResourceId returns 0, which then replaces the default image. The TypedArray is
        // recycled once read.
        context.obtainStyledAttributes(
            attrs,
            R.styleable.hs_beacon_MessageView
        ).apply {
            val imageRes = getResourceId(R.styleable.hs_beacon_MessageView_hs_beacon_image, 0)

            setImageResoruce(imageRes)

            recycle()
        }
    }

    private fun setImageResoruce(res: Int) {
        imageResource = res
    }

    private fun setTitle(t: String) {
        titleText = t
    }

    private fun setDescription(d: String) {
        descriptionText = d
    }

    /**
     * A non-null callback shows the button with the resolved retry label and runs the callback on
     * click; null hides the button.
     */
    private fun setRetry(retry: (() -> Unit)?) {
        retry?.let {
            retryButton.setText(stringResolver.retryButtonText())
            retryButton.show()
            retryButton.setOnClickListener { retry.invoke() }
        } ?: retryButton.hide()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Inflating here, before any child is touched, is what lets the lazy lookups above
        // resolve.
        inflate(context, R.layout.hs_beacon_view_message, this)

        imageIV.setImageResource(imageResource)

        if (titleText.isNotEmpty()) {
            titleTV.setText(titleText)
        }

        if (descriptionText.isNotEmpty()) {
            descriptionTV.setText(descriptionText)
        }

        retryButton.applyBeaconColor(colours)
        retryButton.applyBeaconTextColour(colours)
    }

    /**
     * A blank title or description hides that view. Non-blank text is set and shown, but the
     * whole view is not shown here.
     */
    fun setCustom(
        titleText: String?,
        descriptionText: String?,
        imageRes: Int
    ) {
        if (titleText.isNullOrBlank()) {
            titleTV.hide()
        } else {
            titleTV.setText(titleText)
            titleTV.show()
        }

        if (descriptionText.isNullOrBlank()) {
            descriptionTV.hide()
        } else {
            descriptionTV.setText(descriptionText)
            descriptionTV.show()
        }

        // Whatever the texts were, the image is replaced and retry is hidden.
        imageIV.setImageResource(imageRes)
        retryButton.hide()
    }

    fun setEmpty(
        title: String,
        description: String
    ) {
        titleTV.setText(title)
        descriptionTV.setText(description)
        titleTV.show()
        descriptionTV.show()
        imageIV.setImageResource(R.drawable.hs_beacon_ic_error)
        retryButton.hide()
        this@BeaconMessageView.show()
    }

    fun setError(
        error: BeaconErrors.ErrorState,
        retry: (() -> Unit)?
    ) {
        imageIV.setImageResource(R.drawable.hs_beacon_ic_error)
        titleTV.hide()
        // The title is hidden, and the string resolver turns the error's reason into the shown
        // text.
        descriptionTV.setText(stringResolver.errorMessage(error.reason()))
        descriptionTV.show()
        this.setRetry(retry)
        this@BeaconMessageView.show()
    }
}
