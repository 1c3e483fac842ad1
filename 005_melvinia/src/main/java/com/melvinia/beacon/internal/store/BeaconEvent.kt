/*
 * One-off events for the screen, delivered through the reducer's event stream rather than as
 * persistent state.
 */
package com.melvinia.beacon.internal.store

import java.io.File

internal sealed class BeaconEvent {
    object Idle : BeaconEvent()
    object SelectAttachment : BeaconEvent()
    data class AttachmentDownloaded(val downloadedFile: File) : BeaconEvent()
    data class Close(val refresh: Boolean) : BeaconEvent()
}
