/*
 * Shows a user avatar as a remote image, as text initials on a coloured backdrop, or hides itself
 * entirely. Border colour, border width and initials size come from XML attributes read in the
 * constructor. onFinishInflate inflates the layout and pushes those values onto the child views,
 * so the constructor must have run first. Callers use renderOrHide or renderOrInitials, and both
 * send a non-blank URL through render. There a Glide target hides the initials once the image
 * loads, or runs a caller-supplied fallback if the load fails. Colours for initials come from an
 * injected BeaconColours.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.RelativeLayout
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.bumptech.glide.request.transition.Transition
import com.melvinia.beacon.internal.core.di.BeaconKoinComponent
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.loadImage
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_view_avatar.view.avatarImage
import kotlinx.android.synthetic.main.hs_beacon_view_avatar.view.avatarInitials
import org.koin.core.inject

internal class BeaconAvatarView : RelativeLayout,
    BeaconKoinComponent {

    private val colours: BeaconColours by inject()

    /**
     * These defaults apply when no attributes are given; the styled-attribute constructor
     * overwrites all three with the XML values or the same defaults.
     */
    private var borderColor: Int = DEFAULT_BORDER_COLOR
    private var borderWidth: Int = DEFAULT_BORDER_WIDTH
    private var initialsTextSize: Int = DEFAULT_INTIALS_TEXT_SIZE

    constructor(context: Context) : super(context, null)

    constructor(
        context: Context,
        attrs: AttributeSet
    ) : this(context, attrs, 0)

    @SuppressLint("CustomViewStyleable")
    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int
    ) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.hs_beacon_AvatarView, defStyleAttr, 0)

        borderColor = a.getColor(
            R.styleable.hs_beacon_AvatarView_hs_beacon_border_color,
            DEFAULT_BORDER_COLOR
        )

        borderWidth =
            a.getDimensionPixelSize(
                R.styleable.hs_beacon_AvatarView_hs_beacon_border_width,
                DEFAULT_BORDER_WIDTH
            )

        initialsTextSize =
            a.getDimensionPixelSize(
                R.styleable.hs_beacon_AvatarView_hs_beacon_initials_text_size,
                DEFAULT_INTIALS_TEXT_SIZE
            )

        // The TypedArray must be released once all values are copied out; it is not read again
        // after this point.
        a.recycle()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        inflate(context, R.layout.hs_beacon_view_avatar, this)
        avatarImage.borderColor = borderColor
        avatarImage.borderWidth = borderWidth
        // getDimensionPixelSize already returns pixels, so PX units avoid a second sp scaling; the
        // fallback of 15 is therefore taken as 15 px.
        avatarInitials.setTextSize(TypedValue.COMPLEX_UNIT_PX, initialsTextSize.toFloat())
    }

    private fun render(imageUrl: String, fallback: () -> Unit) {
        // Initials left over from an earlier render are hidden before the request starts, so they
        // never show while the image loads.
        avatarInitials.hide()

        avatarImage.loadImage(
            imageUrl,
            object : DrawableImageViewTarget(avatarImage) {
                override fun onResourceReady(
                    resource: Drawable,
                    transition: Transition<in Drawable>?
                ) {
                    super.onResourceReady(resource, transition)
                    avatarInitials.hide()
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    // The caller decides what a failed load means: renderOrHide hides the whole
                    // view, while renderOrInitials falls back to initials.
                    fallback()
                }
            }
        )
    }

    private fun renderNoImageOrInitials() {
        this.hide()
    }

    fun renderOrHide(imageUrl: String?) {
        if (imageUrl.isNullOrBlank()) {
            renderNoImageOrInitials()
        } else {
            render(imageUrl) {
                renderNoImageOrInitials()
            }
        }
    }

    fun renderOrInitials(
        initials: String,
        imageUrl: String?
    ) {
        // With no usable URL, initials decide the outcome; for example initials "AB" with a null
        // URL shows AB, and blank initials hide the view. A URL that later fails to load also ends
        // in AB.
        if (imageUrl.isNullOrBlank()) {
            if (initials.isNotBlank()) {
                renderInitials(initials)
            } else {
                renderNoImageOrInitials()
            }
        } else {
            render(imageUrl) {
                renderInitials(initials)
            }
        }
    }

    fun renderInitials(initials: String) {
        avatarInitials.show()
        avatarInitials.text = initials
        avatarInitials.setTextColor(colours.textColour())
        // Replaces any earlier image with a solid background-colour drawable, so the initials sit
        // on a filled backdrop.
        avatarImage.setImageDrawable(ColorDrawable(colours.backgroundColour()))
    }

    companion object {
        private const val DEFAULT_BORDER_COLOR: Int = Color.WHITE
        private const val DEFAULT_BORDER_WIDTH: Int = 0
        private const val DEFAULT_INTIALS_TEXT_SIZE = 15
    }
}
