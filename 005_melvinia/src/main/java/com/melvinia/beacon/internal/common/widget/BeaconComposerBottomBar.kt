/*
 * Builds a message composer's bottom bar with an attachment button and a send button. The
 * constructor reads the compose type from XML attributes. onFinishInflate then inflates the child
 * layout, colours the send button, starts it disabled and picks its label from that type. Callers
 * then call render with the form state and click callbacks. The lazy view lookups depend on the
 * child layout having been inflated first.
 */
package com.melvinia.beacon.internal.common.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import com.melvinia.beacon.internal.common.BeaconColours
import com.melvinia.beacon.internal.common.BeaconStringResolver
import com.melvinia.beacon.internal.core.di.BeaconKoinComponent
import com.melvinia.beacon.internal.extensions.applyBeaconTextColour
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.setEnabledAndApplyBackgroundColor
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.ui.R
import org.koin.core.inject

class BeaconComposerBottomBar : LinearLayout, BeaconKoinComponent {

  private val colours by inject<BeaconColours>()
  private val stringResolver by inject<BeaconStringResolver>()

  private val attachment: ImageView by lazy { findViewById<ImageView>(R.id.beacon_message_attachment) }
  private val send: Button by lazy { findViewById<Button>(R.id.beacon_message_send) }

  enum class ComposeType {
    NEW_MESSAGE,
    REPLY
  }

  /**
   * Stays NEW_MESSAGE when built from code, because the single-argument constructor reads no
   * attributes.
   */
  private var composeType: ComposeType = ComposeType.NEW_MESSAGE

  private fun applyStrings() {
    when (composeType) {
      ComposeType.NEW_MESSAGE -> send.text = stringResolver.sendMessageLabel()
      ComposeType.REPLY -> send.text = stringResolver.sendReplyLabel()
    }
  }

  /**
   * Shows the attachment button and wires both click callbacks. Render calls it only when
   * attachments are allowed.
   */
  private fun setListener(
    attachmentClick: () -> Unit,
    sendClick: () -> Unit
  ) {
    attachment.show()

    attachment.setOnClickListener {
      attachmentClick()
    }

    send.setOnClickListener {
      sendClick()
    }
  }

  constructor(context: Context) : super(context)

  constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

  @SuppressLint("CustomViewStyleable")
  constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    context.obtainStyledAttributes(
      attrs,
      R.styleable.hs_beacon_BeaconComposerBottomBar,
      defStyleAttr,
      0
    )
      .apply {
        val composeTypeInt = getInt(
          R.styleable.hs_beacon_BeaconComposerBottomBar_hs_beacon_compose_type,
          ComposeType.NEW_MESSAGE.ordinal
        )
        // The XML integer is used as an ordinal, so 0 gives NEW_MESSAGE and 1 gives REPLY. A
        // missing attribute falls back to NEW_MESSAGE's ordinal.
        composeType = ComposeType.values()[composeTypeInt]
      }
      .recycle()
  }

  override fun onFinishInflate() {
    super.onFinishInflate()

    // The children are inflated here, after the constructor has set composeType, so applyStrings
    // below sees the final type.
    inflate(context, R.layout.hs_beacon_view_composer_bottom_bar, this)

    send.applyBeaconTextColour(colours)
    send.setEnabledAndApplyBackgroundColor(false, colours)

    applyStrings()
  }

  fun render(
    allowAttachments: Boolean,
    attachmentsReachedMax: Boolean,
    validForm: Boolean,
    attachmentClick: () -> Unit,
    sendClick: () -> Unit
  ) {
    if (allowAttachments) {
      attachment.show()
      setListener(attachmentClick, sendClick)
    } else {
      attachment.hide()
    }

    // Set even when the button is hidden, so attachmentsReachedMax = true leaves it disabled if it
    // is shown later.
    attachment.isEnabled = !attachmentsReachedMax

    // Wired here as well, so send still works when attachments are hidden and setListener is
    // skipped.
    send.setOnClickListener {
      sendClick()
    }

    send.setEnabledAndApplyBackgroundColor(validForm, colours)
  }
}
