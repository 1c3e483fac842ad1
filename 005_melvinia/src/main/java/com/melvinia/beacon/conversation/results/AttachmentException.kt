/*
 * Carries the attachment whose upload failed, so callers can report it.
 */
package com.melvinia.beacon.conversation.results

import com.melvinia.beacon.agent.Attachment

class AttachmentException(val attachment: Attachment) : Throwable()
