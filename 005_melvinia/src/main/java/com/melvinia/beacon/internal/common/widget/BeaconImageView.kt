/*
 * Shows a circular profile picture loaded from a URL, and shows a text view of initials instead
 * when there is no URL or the load fails. The child views are inflated in onFinishInflate and
 * looked up lazily on first use, so they must not be used before inflation has finished. The load
 * goes through the loadImage extension with a custom Glide target, whose callbacks hide or restore
 * the initials.
 */
package com.melvinia.beacon.internal.common.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.bumptech.glide.request.transition.Transition
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.loadImage
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.ui.R
import de.hdodenhof.circleimageview.CircleImageView

internal class BeaconImageView : RelativeLayout {

    internal val initialsTextView: AppCompatTextView by lazy {
        findViewById(R.id.beacon_profile_initials) as AppCompatTextView
    }

    private val profileImageView: CircleImageView by lazy {
        findViewById(R.id.beacon_profile_image) as CircleImageView
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyle: Int
    ) : super(context, attrs, defStyle)

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Adds the layout's children to this view itself, so the lazy ID lookups above find them
        // inside it.
        inflate(context, R.layout.hs_beacon_view_image, this)
    }

    fun renderOrInitials(initials: String, imageUrl: String?) {
        if (imageUrl != null) {
            // Hidden before the load starts; the failure callback shows it again.
            initialsTextView.hide()
            profileImageView.loadImage(
                imageUrl,
                object : DrawableImageViewTarget(profileImageView) {

                    override fun onResourceReady(
                        resource: Drawable,
                        transition: Transition<in Drawable>?
                    ) {
                        super.onResourceReady(resource, transition)
                        // Hidden again here, so a successful load always ends with only the
                        // picture visible.
                        initialsTextView.hide()
                    }

                    // Falls back to the initials when the image can't be loaded
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        super.onLoadFailed(errorDrawable)
                        renderInitials(initials)
                    }
                }
            )
        } else {
            renderInitials(initials)
        }
    }

    internal fun renderInitials(initials: String) {
        initialsTextView.show()
        initialsTextView.text = initials
        // Replaces any earlier picture with the background color resource, so the initials sit on
        // a plain backdrop.
        profileImageView
            .setImageResource(R.color.hs_beacon_conversation_profile_picture_bg)
    }
}
