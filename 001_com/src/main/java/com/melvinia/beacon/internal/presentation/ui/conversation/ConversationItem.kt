/*
 * Parcelable rows of a conversation list, where a ThreadItem wraps one BeaconThreadUi and a
 * ShowMoreItem carries the ThreadItems it stands for.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation

import android.os.Parcelable
import com.melvinia.beacon.state.BeaconThreadUi
import kotlinx.android.parcel.Parcelize

internal sealed class ConversationItem : Parcelable {

    @Parcelize
    internal data class ThreadItem(
        val item: BeaconThreadUi
    ) : ConversationItem() {
        /**
         * Short labels replace the default data-class names in logs.
         */
        override fun toString(): String = "Thread(item=$item)"
    }

    @Parcelize
    internal data class ShowMoreItem(
        val hiddenItems: List<ThreadItem>
    ) : ConversationItem() {
        override fun toString(): String = "ShowMore(hiddenItems=$hiddenItems)"
    }
}
