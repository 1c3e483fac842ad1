package com.melvinia.beacon.internal.domain.model

// The conversation models under the names the API models use for them.

internal typealias ConversationThreadPreviewApi = BeaconConversationThreadPreview

internal typealias PreviousMessageCreatedBy = BeaconPreviousMessageCreatedBy

internal typealias ConversationType = BeaconConversationType

internal typealias TranscriptAuthor = BeaconPreviousMessageCreatedBy

internal typealias ThreadInfo = BeaconThreadInfo
