/*
 * Actions a send-message screen can dispatch, sealed under BeaconAction.
 */
package com.melvinia.beacon.internal.store

internal sealed class SendMessageAction : BeaconAction() {
    object InitialAction : SendMessageAction()
    object LoadForm : SendMessageAction()
    /**
     * SendMessage and ValidateForm carry the entered field values; the other actions carry no
     * data.
     */
    data class SendMessage(val formFieldValues: FormFieldValues) : SendMessageAction()
    data class ValidateForm(val formFieldValues: FormFieldValues) : SendMessageAction()
    object SelectAttachment : SendMessageAction()
    object Cleanup : SendMessageAction()
}
