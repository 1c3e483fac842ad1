/*
 * Lists the states the reply screen can be in: idle, failed with an error, showing the form with
 * its config, message, attachments, draft and validity flag, or sent.
 */
package com.melvinia.beacon.internal.presentation.ui.reply

import com.melvinia.beacon.form.model.PendingAttachment
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState

internal sealed class ReplyState : ViewState {
  object Idle : ReplyState()

  class Failure(error: Throwable) : ViewState.ErrorState(error)

  data class Form(
      val contactFormConfigApi: ContactFormConfigApi,
      val message: String,
      val attachments: Map<String, PendingAttachment>,
      val formValid: Boolean,
      val draft: String
  ) : ReplyState()

  object Sent : ReplyState()
}
