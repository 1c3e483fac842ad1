package com.melvinia.beacon.internal.data.remote.chat

/**
 * Download state of a chat attachment on this device.
 */
enum class ChatAttachmentStatus {
    Finished,
    Downloading,
    Failed
}
