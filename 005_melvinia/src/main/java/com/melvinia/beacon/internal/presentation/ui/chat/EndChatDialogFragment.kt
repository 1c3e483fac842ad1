/*
 * Shows a bottom sheet offering to end or hide the chat and forwards the choice to the hosting
 * activity. onAttach binds the activity as the listener and throws when it doesn't implement the
 * interface. onViewCreated fills the labels from injected strings and wires both buttons, each
 * notifying the listener and then dismissing. onStart forces the sheet fully expanded. Because
 * attach runs before view creation, the listener is set before any click can reach it.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.melvinia.beacon.di.koin.KoinComponentHolder
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_view_bottom_end_chat_dialog.*
import org.koin.android.ext.android.inject

internal class EndChatDialogFragment : BottomSheetDialogFragment(), KoinComponentHolder {

    interface EndChatDialogListener {
        fun onHideChat()

        fun onEndChat()
    }

    /**
     * Resolved lazily through Koin on first access, which happens in bindTexts.
     */
    private val beaconLabelBindings: BeaconStrings by inject()

    /**
     * Set in onAttach, which runs before onViewCreated registers the click handlers that read it.
     */
    private lateinit var endChatDialogListener: EndChatDialogListener

    companion object {

        fun newInstance() = EndChatDialogFragment()
    }

    /**
     * Called from onViewCreated, because the synthetic view references only resolve after the
     * layout is inflated.
     */
    private fun bindTexts() {
        endChatDialogEndButtonLabel.text = beaconLabelBindings.getEndChatText()
        endChatDialogHideButtonLabel.text =
            beaconLabelBindings.getChatMinimizeText()
        endChatDialogHeader.text =
            beaconLabelBindings.getChatEndChatDialogHeader()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The hosting activity must receive the dialog's end/hide actions
        endChatDialogListener = activity as? EndChatDialogListener
            ?: throw ClassCastException("$activity must implement EndChatDialogListener")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Passes attachToRoot as false because the dialog attaches the returned view to its own
        // container.
        return inflater.inflate(R.layout.hs_beacon_view_bottom_end_chat_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindTexts()
        endChat.setOnClickListener {
            // The listener call runs before dismiss, so the activity handles the choice while the
            // dialog is still attached.
            endChatDialogListener.onEndChat()
            dismiss()
        }
        hideChat.setOnClickListener {
            endChatDialogListener.onHideChat()
            dismiss()
        }
    }

    override fun onStart() {
        super.onStart()
        // The fragment view's parent is the sheet container that BottomSheetBehavior is read from;
        // the cast fails if the view has no parent.
        val bottomSheet = requireView().parent as View
        val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)
        // Expanded explicitly so the sheet opens fully rather than stopping at a collapsed peek
        // height.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
