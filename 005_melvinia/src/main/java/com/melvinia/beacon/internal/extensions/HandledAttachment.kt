/*
 * Pairs an attachment's source Uri with the DocumentFile resolved for it.
 */
package com.melvinia.beacon.internal.extensions

import android.net.Uri
import com.melvinia.beacon.thirdparty.documentfile.DocumentFile

data class HandledAttachment(val originalUri: Uri, val docFile: DocumentFile)
