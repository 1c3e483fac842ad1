/*
 * Shows a status panel of an image, a title, a description and a retry button, used for empty,
 * error or custom content. The constructor and onFinishInflate stage and then apply the initial
 * image and any text, after inflating the child layout into this view. After that, setCustom,
 * setEmpty and setError rewrite the children directly, and setError hands its retry callback to
 * setRetry.
 */
package com.melvinia.beacon.internal.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.melvinia.beacon.a.d.BeaconKoinComponent
import com.melvinia.beacon.internal.common.BeaconColours
import com.melvinia.beacon.internal.common.BeaconStringResolver
import com.melvinia.beacon.internal.extensions.applyBeaconColor
import com.melvinia.beacon.internal.extensions.applyBeaconTextColour
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.store.State
import com.melvinia.beacon.ui.R

import org.koin.core.inject

class BeaconMessageView : LinearLayout, BeaconKoinComponent {

    /**
     * Each view is looked up on first access, so these properties can only be read once
     * onFinishInflate has inflated the layout into this view.
     */
    private val imageIV: ImageView by lazy { findViewById<ImageView>(R.id.beacon_message_image) }
    private val titleTV: TextView by lazy { findViewById<TextView>(R.id.beacon_message_title) }
    private val descriptionTV: TextView by lazy { findViewById<TextView>(R.id.beacon_message_description) }

    private val retryButton: Button by lazy { findViewById<Button>(R.id.beacon_message_retry_button) }

    /**
     * Staged values that onFinishInflate applies. The image defaults to the error drawable, and
     * empty strings leave the layout's own text in place.
     */
    private var imageResource = R.drawable.hs_beacon_ic_error
    private var titleText = ""
    private var descriptionText = ""

    /**
     * Both are resolved lazily through Koin's inject, on first use.
     */
    private val stringResolver: BeaconStringResolver by inject()
    private val colours: BeaconColours by inject()

    /**
     * Reads no XML attributes, so the staged image stays the default error drawable.
     */
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // The TypedArray from obtainStyledAttributes must be recycled once read, which the block
        // does after staging the image.
        with(context.obtainStyledAttributes(attrs, R.styleable.hs_beacon_MessageView)) {
            // Keeps the default image when the attribute is not set.
            setImageResoruce(getResourceId(R.styleable.hs_beacon_MessageView_hs_beacon_image, imageResource))
            recycle()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Passing this as the root attaches the layout's children to this LinearLayout. It must
        // run before any lazy view property below is read.
        inflate(context, R.layout.hs_beacon_view_message, this)

        imageIV.setImageResource(imageResource)

        if (titleText.isNotEmpty()) {
            titleTV.text = titleText
        }

        if (descriptionText.isNotEmpty()) {
            descriptionTV.text = descriptionText
        }

        // The retry button is tinted and its text coloured from the injected colours each time
        // inflation finishes.
        retryButton.applyBeaconColor(colours)
        retryButton.applyBeaconTextColour(colours)
    }

    private fun setImageResoruce(resource: Int) {
        imageResource = resource
    }

    private fun setTitle(text: String) {
        titleText = text
    }

    private fun setDescription(text: String) {
        descriptionText = text
    }

    /**
     * For example, a title of "  " or null hides the title, while "Hi" sets and shows it. The
     * retry button is always hidden, and this view's own visibility is left unchanged.
     */
    fun setCustom(
        titleText: String?,
        descriptionText: String?,
        imageRes: Int
    ) {
        // Blank text hides the view, and other text shows it again.
        if (titleText.isNullOrBlank()) {
            titleTV.hide()
        } else {
            titleTV.text = titleText
            titleTV.show()
        }

        if (descriptionText.isNullOrBlank()) {
            descriptionTV.hide()
        } else {
            descriptionTV.text = descriptionText
            descriptionTV.show()
        }

        imageIV.setImageResource(imageRes)
        retryButton.hide()
    }

    /**
     * Unlike setCustom, shows title and description even when blank, and also makes the whole view
     * visible.
     */
    fun setEmpty(
        title: String,
        description: String
    ) {
        // Set static empty state content
        titleTV.text = title
        descriptionTV.text = description

        titleTV.show()
        descriptionTV.show()
        imageIV.setImageResource(R.drawable.hs_beacon_ic_error)
        retryButton.hide()

        this.show()
    }

    fun setError(
        error: State.Error,
        retry: (() -> Unit)?
    ) {
        imageIV.setImageResource(R.drawable.hs_beacon_ic_error)
        // Stays hidden until setEmpty or setCustom shows it.
        titleTV.hide()
        // The resolver turns the state's throwable into the message shown.
        descriptionTV.text = stringResolver.errorMessage(error.throwable())
        descriptionTV.show()
        setRetry(retry)
        this.show()
    }

    /**
     * A non-null callback labels and shows the button, replacing any earlier click listener so
     * that a click runs only the latest callback. A null callback hides the button.
     */
    private fun setRetry(retry: (() -> Unit)?) {
        if (retry != null) {
            retryButton.text = stringResolver.retryButtonText()
            retryButton.show()
            retryButton.setOnClickListener {
                retry()
            }
        } else {
            retryButton.hide()
        }
    }
}
