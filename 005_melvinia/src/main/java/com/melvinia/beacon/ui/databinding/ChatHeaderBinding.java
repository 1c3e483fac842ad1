/*
 * Holds direct references to the views of the chat screen layout, so callers reach them without
 * looking them up themselves. A binding comes either from inflate, which inflates chat_header and
 * can add it to a parent, or from bind on a view that is already inflated. Both paths end in the
 * private constructor, which resolves every field once from the root. The rating confirmation
 * block is exposed as its own HsBeaconViewChatRatingConfirmationBinding, built from the view with
 * id confirmation, rather than as loose views.
 */
package com.melvinia.beacon.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.melvinia.beacon.internal.presentation.common.widget.AgentsView;
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView;
import com.melvinia.beacon.internal.presentation.common.widget.BeaconErrorView;
import com.melvinia.beacon.internal.presentation.common.widget.EndedView;
import com.melvinia.beacon.internal.presentation.ui.chat.ChatComposerView;
import com.melvinia.beacon.ui.R;

/**
 * View binding of layout chat_header.xml (the chat screen), written in the form the view-binding
 * generator gives it: one final field per view with an id, looked up once in bind().
 */
public final class ChatHeaderBinding {

    /**
     * This is the layout's top view, and getRoot returns it. bind casts the given view to
     * CoordinatorLayout, so a root of any other type fails with ClassCastException before any
     * field is set.
     */
    @NonNull
    private final CoordinatorLayout rootView;

    /**
     * This is the same object as rootView, not a child: the constructor assigns the root to it
     * instead of looking it up.
     */
    @NonNull
    public final CoordinatorLayout chatSnackCoordinator;

    @NonNull
    public final MotionLayout chatMotionLayout;

    @NonNull
    public final View headerBackground;

    @NonNull
    public final ImageView btnBack;

    @NonNull
    public final ImageView btnExit;

    @NonNull
    public final TextView title;

    @NonNull
    public final TextView subtitle1;

    @NonNull
    public final AgentsView headerAvatars;

    @NonNull
    public final AvatarView assignedAgentAvatar;

    @NonNull
    public final TextView assignedAgentName;

    @NonNull
    public final View divider;

    @NonNull
    public final ImageView expandIcon;

    @NonNull
    public final RecyclerView chatHistoryRecycler;

    @NonNull
    public final ChatComposerView chatBottomBar;

    @NonNull
    public final BeaconErrorView chatMessageErrorView;

    @NonNull
    public final EndedView chatEndedView;

    @NonNull
    public final AvatarView avatar;

    @NonNull
    public final TextView agentNameText;

    @NonNull
    public final ImageView positiveImage;

    @NonNull
    public final ImageView neutralImage;

    @NonNull
    public final ImageView negativeImage;

    @NonNull
    public final TextView feedbackButton;

    @NonNull
    public final EditText feedbackEditText;

    @NonNull
    public final TextView characterCount;

    @NonNull
    public final TextView addFeedbackText;

    @NonNull
    public final Button doneButton;

    /**
     * Its title, message and button are found by searching under the confirmation view only. This
     * binding's own title is searched from the whole root.
     */
    @NonNull
    public final HsBeaconViewChatRatingConfirmationBinding confirmation;

    /**
     * Every lookup runs here, once. The fields are final, so a view swapped into the hierarchy
     * later is not picked up by an existing binding.
     */
    private ChatHeaderBinding(@NonNull CoordinatorLayout rootView) {
        this.rootView = rootView;
        this.chatSnackCoordinator = rootView;
        this.chatMotionLayout = rootView.findViewById(R.id.chatMotionLayout);
        this.headerBackground = rootView.findViewById(R.id.headerBackground);
        this.btnBack = rootView.findViewById(R.id.btnBack);
        this.btnExit = rootView.findViewById(R.id.btnExit);
        this.title = rootView.findViewById(R.id.title);
        this.subtitle1 = rootView.findViewById(R.id.subtitle1);
        this.headerAvatars = rootView.findViewById(R.id.headerAvatars);
        this.assignedAgentAvatar = rootView.findViewById(R.id.assignedAgentAvatar);
        this.assignedAgentName = rootView.findViewById(R.id.assignedAgentName);
        this.divider = rootView.findViewById(R.id.divider);
        this.expandIcon = rootView.findViewById(R.id.expandIcon);
        this.chatHistoryRecycler = rootView.findViewById(R.id.chatHistoryRecycler);
        this.chatBottomBar = rootView.findViewById(R.id.chatBottomBar);
        this.chatMessageErrorView = rootView.findViewById(R.id.chatMessageErrorView);
        this.chatEndedView = rootView.findViewById(R.id.chatEndedView);
        this.avatar = rootView.findViewById(R.id.avatar);
        this.agentNameText = rootView.findViewById(R.id.agentNameText);
        this.positiveImage = rootView.findViewById(R.id.positiveImage);
        this.neutralImage = rootView.findViewById(R.id.neutralImage);
        this.negativeImage = rootView.findViewById(R.id.negativeImage);
        this.feedbackButton = rootView.findViewById(R.id.feedbackButton);
        this.feedbackEditText = rootView.findViewById(R.id.feedbackEditText);
        this.characterCount = rootView.findViewById(R.id.characterCount);
        this.addFeedbackText = rootView.findViewById(R.id.addFeedbackText);
        this.doneButton = rootView.findViewById(R.id.doneButton);
        // The nested binding's bind casts the included view to LinearLayout.
        this.confirmation = HsBeaconViewChatRatingConfirmationBinding.bind(
            rootView.findViewById(R.id.confirmation));
    }

    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ChatHeaderBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and without attaching, so the caller adds the root itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ChatHeaderBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is always told not to attach, but it still gets the parent so that layout
        // params are made for it. When attaching is asked for, addView does it afterwards.
        View root = inflater.inflate(R.layout.chat_header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Binds a chat_header root that was inflated elsewhere, without inflating it again.
     */
    @NonNull
    public static ChatHeaderBinding bind(@NonNull View rootView) {
        return new ChatHeaderBinding((CoordinatorLayout) rootView);
    }
}
