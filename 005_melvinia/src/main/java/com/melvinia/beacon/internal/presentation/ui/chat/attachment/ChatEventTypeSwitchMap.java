/*
 * Maps each ChatEventType ordinal to a case number so code can branch on the event type through an
 * int array: message 1, lineItem 2, isTypingMessage 3, attachment 4, unfurledMedia 5.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.attachment;

import com.melvinia.beacon.internal.data.remote.chat.ChatEventType;

public final class ChatEventTypeSwitchMap {
    public static final int[] $SwitchMap$com$melvinia$beacon$internal$data$remote$chat$ChatEventType;

    static {
        // Indexing by ordinal() at class load keeps each entry tied to its constant even if the
        // enum is reordered; any constant not assigned below keeps 0.
        $SwitchMap$com$melvinia$beacon$internal$data$remote$chat$ChatEventType = new int[ChatEventType.values().length];
        $SwitchMap$com$melvinia$beacon$internal$data$remote$chat$ChatEventType[ChatEventType.message.ordinal()] = 1;
        $SwitchMap$com$melvinia$beacon$internal$data$remote$chat$ChatEventType[ChatEventType.lineItem.ordinal()] = 2;
        $SwitchMap$com$melvinia$beacon$internal$data$remote$chat$ChatEventType[ChatEventType.isTypingMessage.ordinal()] = 3;
        $SwitchMap$com$melvinia$beacon$internal$data$remote$chat$ChatEventType[ChatEventType.attachment.ordinal()] = 4;
        $SwitchMap$com$melvinia$beacon$internal$data$remote$chat$ChatEventType[ChatEventType.unfurledMedia.ordinal()] = 5;
    }
}
