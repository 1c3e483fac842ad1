/*
 * Shows a contact avatar as an image loaded from a URL, as text initials, or hides itself. The
 * one-argument constructor inflates its children directly with default border values. The XML
 * constructors only read the border attributes, and onFinishInflate then inflates the children and
 * applies those values. setAvatar picks the mode, and an image that fails to load falls back to
 * showInitials.
 */
package com.melvinia.beacon.internal.chat.common.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.RelativeLayout
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.bumptech.glide.request.transition.Transition
import com.melvinia.beacon.core.di.koin.BeaconKoinComponent
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.loadImage
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_view_resizable_avatar.view.*
import org.koin.core.inject

internal class ResizableAvatarView : RelativeLayout, BeaconKoinComponent {

    private val colours by inject<BeaconColours>()

    /**
     * These defaults are used by the one-argument constructor and whenever the XML leaves these
     * attributes out.
     */
    private var borderColor = Color.WHITE
    private var borderWidth = 0

    constructor(context: Context) : super(context, null) {
        inflate(context, R.layout.hs_beacon_view_resizable_avatar, this)

        avatarImage.borderColor = borderColor
        avatarImage.borderWidth = borderWidth
        gravity = Gravity.CENTER
    }
    /**
     * This delegates with defStyleAttr 0, so only the attrs and the theme supply the border
     * values.
     */
    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    @SuppressLint("CustomViewStyleable")
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // The typed array must be recycled only after both reads, as happens below.
        val typedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.hs_beacon_AvatarView,
            defStyleAttr,
            0
        )

        borderColor = typedArray.getColor(
            R.styleable.hs_beacon_AvatarView_hs_beacon_border_color,
            Color.WHITE
        )

        borderWidth = typedArray.getDimensionPixelSize(
            R.styleable.hs_beacon_AvatarView_hs_beacon_border_width,
            0
        )

        typedArray.recycle()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // For XML inflation, children are inflated here; the one-argument constructor inflates
        // them itself, with the white, 0 px defaults. The border values set in the
        // three-argument constructor are applied now.
        inflate(context, R.layout.hs_beacon_view_resizable_avatar, this)

        avatarImage.borderColor = borderColor
        avatarImage.borderWidth = borderWidth
        gravity = Gravity.CENTER
    }

    /**
     * The initials are hidden before the load starts and again on success. On failure, Glide's
     * error handling runs first, then fallback.
     */
    private fun loadAvatarImage(url: String, fallback: () -> Unit) {
        avatarInitials.hide()
        avatarImage.loadImage(
            url,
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
                    fallback()
                }
            }
        )
    }

    /**
     * This hides the whole view, not only a child; setAvatar's show() reverses it on the next
     * call.
     */
    private fun hideAvatar() {
        hide()
    }

    /**
     * For example, ("AB", null) or ("AB", "  ") shows the initials "AB". ("", null) hides the
     * view. A non-blank URL that fails to load falls back to showInitials("AB").
     */
    fun setAvatar(initials: String, avatarUrl: String?) {
        show()
        when {
            !avatarUrl.isNullOrBlank() -> loadAvatarImage(avatarUrl) {
                showInitials(initials)
            }
            initials.isNotBlank() -> showInitials(initials)
            else -> hideAvatar()
        }
    }

    fun showInitials(initials: String) {
        avatarInitials.show()
        avatarInitials.text = initials
        // Initials take the primary text colour from the injected colours on every call.
        avatarInitials.setTextColor(colours.primaryTextColor())
        // Clear any previously shown avatar image behind the initials
        avatarImage.setImageResource(android.R.color.transparent)
    }
}
