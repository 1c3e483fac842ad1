/*
 * Gives typed access to the three views of the chat rating confirmation layout. It is built
 * through bind from a view that must be a LinearLayout, or the cast throws. ChatHeaderBinding
 * creates it from its confirmation view, and each lookup runs once in the constructor.
 */
package com.melvinia.beacon.ui.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.melvinia.beacon.ui.R;

/**
 * View binding of layout hs_beacon_view_chat_rating_confirmation.xml, included in chat_header.xml
 * as "confirmation", written in the form the view-binding generator gives it.
 */
public final class HsBeaconViewChatRatingConfirmationBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView title;

    @NonNull
    public final TextView message;

    @NonNull
    public final Button button;

    /**
     * The lookups search only below this root, so views with the same ids elsewhere on the chat
     * screen are not reached from here.
     */
    private HsBeaconViewChatRatingConfirmationBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        this.title = rootView.findViewById(R.id.title);
        this.message = rootView.findViewById(R.id.message);
        this.button = rootView.findViewById(R.id.button);
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static HsBeaconViewChatRatingConfirmationBinding bind(@NonNull View rootView) {
        return new HsBeaconViewChatRatingConfirmationBinding((LinearLayout) rootView);
    }
}
